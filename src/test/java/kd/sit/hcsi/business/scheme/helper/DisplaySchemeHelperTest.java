/*
 * Tests how the report display scheme helper builds its column tree and applies the
 * default-template rule. queryItemNodeList returns an insurance-item root, with enabled items
 * grouped under enabled welfare types, and a sum-item root, both for one org. countDefaultTpl
 * counts other default templates for an org and its payers, and cleanDefaultTpl clears them so
 * that only one default remains.
 */
package kd.sit.hcsi.business.scheme.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import standin.Host;

/**
 * E2: the column tree, sum-item numbers and the one-default-template rule.
 */
class DisplaySchemeHelperTest {
    @BeforeEach
    void boot() {
        // Each test starts from the scheme seed, so the default flags cleared by one test do not
        // carry into the next.
        Host.boot("seeds/scheme.json");
    }

    @Test
    void columnTreeOfWelfareTypesItemsAndSumItems() {
        List<RptDisplayColumnEntity> tree = DisplaySchemeHelper.queryItemNodeList(1L);
        assertEquals(Arrays.asList("insuranceitem", "sumitem"), ids(tree));
        List<RptDisplayColumnEntity> types = tree.get(0).getChildren();
        // Type nodes are ordered by number, and their ids are "type_" plus the type id, while
        // their field values use the type number.
        assertEquals(Arrays.asList("type_302", "type_301"), ids(types), "by number; disabled type GS left out");
        assertEquals("type_YL", types.get(1).getFieldValue());
        assertEquals(Collections.singletonList("503"), ids(types.get(0).getChildren()), "disabled item left out");
        assertEquals(Arrays.asList("501", "502"), ids(types.get(1).getChildren()));
        RptDisplayColumnEntity item = types.get(1).getChildren().get(0);
        // Number, name, source type 3 and class type are joined into one string, so four
        // properties are checked in a single assertion.
        assertEquals("I01|养老个人|3|sitbs_insuranceitem", item.getFieldValue() + "|" + item.getFieldTreeNodeText()
                + "|" + item.getFieldSourceType() + "|" + item.getItemClassType());
        List<RptDisplayColumnEntity> sums = tree.get(1).getChildren();
        assertEquals(Arrays.asList("1500", "1505"), ids(sums), "sum items of org 1, by boid");
        // Sum-item nodes use source type 4 and the sitbs_sumitem class.
        assertEquals("4|sitbs_sumitem", sums.get(0).getFieldSourceType() + "|" + sums.get(0).getItemClassType());
        assertEquals(Collections.singletonList("S1"), DisplaySchemeHelper.querySumitemNumberList(1L), "empty number dropped");
    }

    @Test
    void oneDefaultTemplatePerOrgAndPayer() {
        // With no current id and a new number, the existing default 1601 for org 1 and payer 10 is
        // counted. Passing 1601 itself as the current id leaves nothing to count.
        assertEquals(1, DisplaySchemeHelper.countDefaultTpl(null, "DS-NEW", 1L, Collections.singletonList(10L)));
        assertEquals(0, DisplaySchemeHelper.countDefaultTpl(1601L, "DS1", 1L, Collections.singletonList(10L)));
        // Clears the default flag from org 1's templates for payers 10 and 20, except for 1602.
        // Template 1604, which belongs to another org, keeps its flag.
        DisplaySchemeHelper.cleanDefaultTpl(1602L, "DS9", 1L, Arrays.asList(10L, 20L));
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hcsi_displayscheme");
        assertFalse(schemes.queryOne(1601L).getBoolean("isdefaulttpl"));
        assertFalse(schemes.queryOne(1603L).getBoolean("isdefaulttpl"));
        assertTrue(schemes.queryOne(1604L).getBoolean("isdefaulttpl"), "another org keeps its default");
        assertEquals(0, DisplaySchemeHelper.countDefaultTpl(null, "DS-NEW", 1L, Arrays.asList(10L, 20L)));
    }

    private static List<String> ids(List<RptDisplayColumnEntity> nodes) {
        // Compares nodes by id only, keeping the order in which they were returned.
        return nodes.stream().map(RptDisplayColumnEntity::getId).collect(Collectors.toList());
    }
}
