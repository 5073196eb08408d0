/*
 * Works AdjustDataHelper on seeded task 801. Item columns are built once and cached per task and
 * page id. loadGridData pages the persons whose files carry adjustment values into the view's
 * entry grid, and search text cached for the same task and page narrows later loads.
 * assembleAdjustDataMap reads values per file. deleteAdjustData removes them, resets the persons'
 * results and logs old and new values on an adjustment record. The last test checks the person
 * filters these rest on.
 */
package kd.sit.hcsi.business.caladjust.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.View;

/**
 * H1: the adjustment data of calculation persons (item columns, grid pages, values per file, delete);
 * then the person filters they rest on.
 */
class AdjustDataHelperTest {
    /**
     * Task and operation key shared by every call below.
     */
    private static final Long TASK = 801L;
    private static final String OP = "donothing_adjust";

    @BeforeEach
    void boot() {
        Host.boot("seeds/adjust.json");
    }

    @Test
    void itemColumnsOfTheTaskAreCached() {
        // The page id p1 must match between the write and every read of the cache.
        AdjustDataHelper.assembleAndCacheItemMap(TASK, "p1");
        Map<Long, Map<String, Object>> items = AdjustDataHelper.getCacheItemMap(TASK, "p1");
        // The keys are compared as a list, so the cached map's iteration order is checked as well.
        assertEquals(Arrays.asList(501L, 502L), Arrays.asList(items.keySet().toArray()), "only calculated items");
        assertEquals("养老个人", items.get(501L).get("itemName"));
        assertEquals(2, items.get(501L).get("scale"));
        assertEquals(2, items.get(502L).get("roundType"));
        assertEquals(1050L, items.get(502L).get("dataType"));
    }

    @Test
    void gridPagesShowThePersonsAdjustmentValues() {
        AdjustDataHelper.assembleAndCacheItemMap(TASK, "p1");
        View view = new View("hcsi_viewadjustdata", null);
        // the page adds one column per cached item, as its plugin does
        DynamicObjectType rowType = ((EntryProp) view.getDataEntity(true).getDataEntityType().getProperty("entryentity"))
                .getDynamicCollectionItemPropertyType();
        for (Long itemId : AdjustDataHelper.getCacheItemMap(TASK, "p1").keySet()) {
            // Skips a column the row type already has, so the loop can run again without adding
            // duplicates.
            if (rowType.getProperty("key_" + itemId) == null) {
                TextProp column = new TextProp();
                column.setName("key_" + itemId);
                // The alias gives each column a stored field name, fkey_ plus the item id.
                column.setAlias("fkey_" + itemId);
                rowType.addProperty(column);
            }
        }
        // Page 1 with page size 2 loads the first two of three persons, F001 and F002.
        AdjustDataHelper.loadGridData(TASK, "p1", view, 1, 2, view, OP);
        DynamicObjectCollection rows = view.getEntryEntity("entryentity");
        assertEquals(Arrays.asList("F001", "F002"), column(rows, "filenumber"));
        DynamicObject first = rows.get(0);
        // idstr holds the file id as text, 20 for F001; later calls address files by these ids.
        assertEquals("20", first.getString("idstr"));
        assertEquals(901L, first.getLong("personid"));
        assertEquals("88.5", first.getString("key_501"));
        assertEquals("0", first.getString("key_502"), "a zero adjustment still shows");
        assertEquals("补缴", first.getString("memo"));
        assertEquals("甲公司标准", first.getString("sinsurstd"));
        assertEquals("已计算", first.getString("status"));
        // F002 has no 502 adjustment, so its cell is an empty string rather than 0.
        assertEquals("", rows.get(1).getString("key_502"));
        DataEntityState state = view.getDataEntity(true).getDataEntityState();
        // The row count is the total across all pages, not the two rows shown.
        assertEquals(3, state.getEntryRowCount("entryentity"), "persons whose files have adjustments");
        assertEquals(0, state.getEntryStartRowIndex("entryentity"));

        // Page 3 of size 2 starts past the 3 rows, so the load falls back to page 2, with start
        // index (2 - 1) * 2 = 2, holding only F003.
        AdjustDataHelper.loadGridData(TASK, "p1", view, 3, 2, view, OP);
        assertEquals(Collections.singletonList("F003"), column(view.getEntryEntity("entryentity"), "filenumber"));
        assertEquals("2", view.get("currentPageIndex"), "an empty page steps back");
        assertEquals(2, state.getEntryStartRowIndex("entryentity"));
        assertEquals("已审核", view.getEntryEntity("entryentity").get(0).getString("status"));

        // The search text is cached under the same task and page and applies to every later load.
        AdjustDataHelper.cacheSearchText("李", TASK, "p1");
        // One match leaves a single page, so asking for page 2 steps back to page 1.
        AdjustDataHelper.loadGridData(TASK, "p1", view, 2, 2, view, OP);
        assertEquals(Collections.singletonList("F002"), column(view.getEntryEntity("entryentity"), "filenumber"));
        assertEquals(1, state.getEntryRowCount("entryentity"));
        assertEquals("1", view.get("currentPageIndex"));
    }

    @Test
    void adjustmentValuesPerFile() {
        // Values are keyed by file id, then item id.
        Map<Long, Map<Long, Object>> values = AdjustDataHelper.assembleAdjustDataMap(TASK, Arrays.asList(20L, 23L), Arrays.asList(501L, 502L));
        assertEquals(new BigDecimal("88.5"), ((BigDecimal) values.get(20L).get(501L)).stripTrailingZeros());
        // A stored zero comes back as BigDecimal.ZERO, distinct from the null of file 23.
        assertEquals(BigDecimal.ZERO, values.get(20L).get(502L));
        assertEquals(2, values.get(23L).size(), "a file without adjustments keeps its items");
        assertEquals(null, values.get(23L).get(501L));
    }

    @Test
    void deleteRemovesValuesBlanksResultsAndLogsOnTheRecord() {
        // File 20's values are removed; file 22 is listed but its values survive, leaving files 21
        // and 22.
        AdjustDataHelper.deleteAdjustData(TASK, Arrays.asList("20", "22"), OP);
        assertEquals(Arrays.asList(21L, 22L), AdjustDataHelper.getAdjustDataFileIdList(TASK, null).stream().sorted()
                .collect(Collectors.toList()), "the audited person's file keeps its values");
        DynamicObjectCollection results = new HRBaseServiceHelper("hcsi_calperson").loadDynamicObject(901L)
                .getDynamicObjectCollection("entryentity");
        // Person 901's first result is zeroed, the second marked null, and the third, which has no
        // adjustment, is kept at 5000.
        assertEquals(0, results.get(0).getBigDecimal("amountvalue").signum());
        assertEquals(true, results.get(1).getBoolean("isnull"));
        assertEquals(0, new BigDecimal("5000").compareTo(results.get(2).getBigDecimal("amountvalue")), "items without adjustment stay");
        // Record 4001 logs one row per removed item with its old value and the new zero.
        DynamicObjectCollection log = new HRBaseServiceHelper("hcsi_sinsuradjrec").loadDynamicObject(4001L)
                .getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList(501L, 502L), log.stream().map(row -> row.getLong("insuranceitem")).collect(Collectors.toList()));
        assertEquals(new BigDecimal("88.5"), log.get(0).getBigDecimal("oldvalue").stripTrailingZeros());
        assertEquals(0, log.get(0).getBigDecimal("newvalue").signum());
        // The detail query returns the same two items in the order 502, 501, unlike the stored
        // entry order.
        assertEquals(Arrays.asList(502L, 501L), AdjustDataHelper.queryAdjustDataDetailRecord("entryentity.insuranceitem.id",
                AdjustDataHelper.getAdjustDataDetailRecordQFilter(4001L)).stream().map(row -> row.getLong("entryentity.insuranceitem.id"))
                .collect(Collectors.toList()), "the record's log as the detail page reads it");
        // Record 4003 ends with an empty log.
        assertEquals(0, new HRBaseServiceHelper("hcsi_sinsuradjrec").loadDynamicObject(4003L)
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void adjustableOpenPersonsAndCountsOfSelectedFiles() {
        // Of the four persons, only 901 and 904 pass both conditions.
        assertEquals(Arrays.asList(901L, 904L), AdjustDataHelper.getCalPersonIdsWithAdjustAuthor(Arrays.asList(901L, 902L, 903L, 904L), OP),
                "open persons marked for adjustment");
        // Of files 20 and 22, only person 901, the person of file 20, is returned.
        assertEquals(Collections.singletonList(901L), AdjustDataHelper.getPersonIdByFileId(Arrays.asList("20", "22"), TASK, OP));
        // The count is of value rows, 3 across the two files.
        assertEquals(3, AdjustDataHelper.querySelectAdjustData(TASK, Arrays.asList(20L, 22L), OP), "values of both files, the audited one too");
    }

    /**
     * Collects one field from each row in grid order.
     */
    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }
}
