/*
 * Checks which sum items getSumItemList returns for each org in the seed, comparing primary keys
 * in the returned order.
 */
package kd.sit.hcsi.business.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

/**
 * E3: the current, audited, enabled sum items (general or of the country) that an org may use.
 */
class SumItemHelperTest {
    @Test
    void sumItemsOfAnOrg() {
        Host.boot("seeds/scheme.json");
        assertEquals(Arrays.asList(1501L, 1505L), pks(SumItemHelper.getSumItemList(1L)));
        assertEquals(Collections.singletonList(1503L), pks(SumItemHelper.getSumItemList(2L)));
        // A null org drops the org condition, giving the union of orgs 1 and 2, ordered by key.
        assertEquals(Arrays.asList(1501L, 1503L, 1505L), pks(SumItemHelper.getSumItemList(null)), "no org: every org's");
    }

    private static List<Object> pks(DynamicObject[] objects) {
        return Arrays.stream(objects).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
