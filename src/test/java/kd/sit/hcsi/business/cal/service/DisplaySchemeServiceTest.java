/*
 * Exercises DisplaySchemeService on a seeded display scheme. A task id resolves to its payer's
 * default scheme, and that scheme becomes a grid-settings map kept in the view's page cache.
 * Deleting the scheme row between reads shows that the second read comes from the cache. After
 * clearPageCache, the next read goes back to the database and finds nothing. Each test reloads the
 * seed first, so edits and deletes do not carry over between tests.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.sitbp.common.cache.SITPageCache;
import standin.Host;
import standin.View;

/**
 * E1: a task's display scheme turned into grid settings, cached on the page and cleared; show names, count.
 */
class DisplaySchemeServiceTest {
    @BeforeEach
    void boot() {
        // Reloaded before each test because the tests delete or update scheme 1601.
        Host.boot("seeds/scheme.json");
    }

    @SuppressWarnings("unchecked")
    @Test
    void schemeOfTaskToGridSettingsCachedAndCleared() {
        Long schemeId = DisplaySchemeService.getDisplaySchemaIdByTaskId(801L);
        assertEquals(1601L, schemeId, "the default scheme of the task's payer");
        View view = new View("hcsi_calperson", null);
        Map<String, Object> settings = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(schemeId, view);
        // Item columns are named i plus the item id and sum-item columns s plus the id, as in i502
        // and s1501; the order string joins each sorted column's field and direction with commas.
        assertEquals("i502 desc,sinsurfilev.number asc", settings.get("orderBy"));
        // fseq sits in the freeze set next to the frozen scheme fields.
        assertEquals(new HashSet<>(Arrays.asList("fseq", "sinsurfilev.number", "i502")), settings.get("freezeColSet"));
        assertEquals(new HashSet<>(Arrays.asList("i502", "sinsurfilev.number")), settings.get("orderByFieldSet"));
        assertEquals("#FF0000", settings.get("highlightColor"));
        List<Map<String, String>> rows = (List<Map<String, String>>) settings.get("schInfoDataList");
        assertEquals(Arrays.asList("sinsurfilev.number", "i502", "i501", "s1501"),
                rows.stream().map(row -> row.get("field")).collect(Collectors.toList()));
        assertEquals("单位养老", rows.get(1).get("showname"));
        assertEquals(Arrays.asList(501L, 502L), ids((List<InsuredStandard>) settings.get("insuranceItemList")));
        assertEquals(Arrays.asList(1501L), ids((List<InsuredStandard>) settings.get("sumItemList")));

        // With the row gone, a database read cannot rebuild these settings, so any match below
        // must come from the page cache.
        new HRBaseServiceHelper("hcsi_displayscheme").deleteByFilter(new QFilter("id", "=", schemeId).toArray());
        Map<String, Object> cached = DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(schemeId, view);
        assertEquals("i502 desc,sinsurfilev.number asc", cached.get("orderBy"), "served from the page cache");
        assertEquals(Arrays.asList(501L, 502L), ids((List<InsuredStandard>) cached.get("insuranceItemList")));
        assertEquals(rows, cached.get("schInfoDataList"));

        DisplaySchemeService.clearPageCache(new SITPageCache(view), schemeId);
        // The cached entry is keyed by schInfoDataList_ followed by the scheme id, 1601 here.
        assertNull(view.get("schInfoDataList_1601"));
        // The read now falls through to the database, where the deleted scheme yields no orderBy.
        assertNull(DisplaySchemeService.getDisplaySchemaInfoListFromCacheOrDB(schemeId, view).get("orderBy"), "read again: gone");
    }

    @Test
    void aFrozenSumItemFreezesItsColumn() {
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hcsi_displayscheme");
        DynamicObject scheme = schemes.loadDynamicObject(1601L);
        // Saved back through updateOne so that the read below, made with a null second argument,
        // sees the change.
        scheme.getDynamicObjectCollection("entryentity").get(3).set("isfreeze", true);
        schemes.updateOne(scheme);
        assertTrue(((Set<?>) DisplaySchemeService.getDisplaySchemaDataById(1601L, null).get("freezeColSet")).contains("s1501"));
    }

    @Test
    void showNamesAndCount() {
        Map<Long, String> expected = new LinkedHashMap<>();
        expected.put(502L, "单位养老");
        expected.put(501L, "养老个人");
        assertEquals(expected, DisplaySchemeService.getDisplaySchemaInsuranceItemIdAndShowName(1601L));
        // Three display schemes in the seed belong to org 1.
        assertEquals(3, DisplaySchemeService.count(new QFilter("org", "=", 1L)));
        // A task absent from the seed gives null rather than an exception.
        assertNull(DisplaySchemeService.getDisplaySchemaIdByTaskId(999L));
    }

    /**
     * Reduces items to their insured item ids, keeping list order so the column order is checked
     * too.
     */
    private static List<Long> ids(List<InsuredStandard> items) {
        return items.stream().map(InsuredStandard::getInsuredItemId).collect(Collectors.toList());
    }
}
