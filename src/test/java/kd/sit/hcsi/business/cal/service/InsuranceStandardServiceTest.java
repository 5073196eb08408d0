/*
 * Checks that a task's calculation persons lead to standard version 1101. It also checks that
 * getInsuranceStandardBy returns rounding values keyed by version and item while filling the
 * caller's map with item names.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import standin.Host;

/**
 * D14: the standard versions of a task and the rounding of each standard's items.
 */
class InsuranceStandardServiceTest {
    @Test
    void standardVersionsAndRounding() {
        Host.boot("seeds/dcl.json");
        assertEquals(Collections.singletonList(1101L),
                InsuranceStandardService.getInsurStdVIdsOfCalPerson(Collections.singletonMap("taskId", 801L)));
        Map<Long, String> names = new HashMap<>();
        // Version 9 is absent from the seed and adds no cell.
        Table<Long, Long, String> rounding = InsuranceStandardService.getInsuranceStandardBy(Arrays.asList(1101L, 9L), names);
        assertEquals(1, rounding.size(), "only items of the rounding value type");
        assertEquals("up", rounding.get(1101L, 501L));
        assertEquals(Collections.singletonMap(501L, "养老个人"), names);
    }
}
