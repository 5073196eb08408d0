/*
 * Feeds JSON import rows through ImportDataConvert2DyObjHelper.assembleImportData for one entity
 * type and checks two things: the object each row ends up holding, and the per-row logs gathered
 * in the ImportLogger. Every test first boots the host from the files seed, so the basedata codes
 * in the rows resolve against that seeded store. Log entries are looked up by the index given to
 * ImportRowEntity. A row with no problems has no log entry at all, not an empty list.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import standin.Host;

/**
 * Import rows turned into base objects, their basedata numbers resolved against the store.
 */
class ImportDataConvert2DyObjHelperTest {

    /**
     * Builds a base row in which only the welfaretype code varies. Basedata fields are objects
     * with importprop "number" and the code, scalars are strings, and entryentity is an array of
     * entry rows.
     */
    private static ImportRowEntity row(int index, String welfareType) {
        return new ImportRowEntity(index, JSON.parseObject("{\"sinsurfile\":{\"importprop\":\"number\",\"number\":\"F1\"},"
                + "\"welfaretype\":{\"importprop\":\"number\",\"number\":\"" + welfareType + "\"},"
                + "\"bsed\":\"2024-07-01\",\"insured\":\"true\",\"description\":\"导入\","
                + "\"entryentity\":[{\"insuranceitem\":{\"importprop\":\"number\",\"number\":\"YLGR\"},\"numvalue\":\"7000\"}]}"));
    }

    @Test
    void basedataNumbersResolveToTheirRowsAndAnUnknownNumberIsLogged() {
        Host.boot("seeds/files.json");
        ImportRowEntity good = row(6, "YL");
        ImportRowEntity unknown = row(7, "ZZ");
        List<ImportRowEntity> rows = Arrays.asList(good, unknown);
        ImportLogger logger = new ImportLogger();
        // Both rows go through one call, so the unknown code on row 7 must not stop row 6 from
        // being resolved.
        ImportDataConvert2DyObjHelper.assembleImportData(EntityMetadataCache.getDataEntityType("hcsi_sinsurbase"), rows, logger);

        DynamicObject base = good.getEntityDyobj("hcsi_sinsurbase");
        // A positive id shows the helper gave the new base object a primary key.
        assertTrue(base.getLong("id") > 0L);
        assertEquals(501L, base.getLong("sinsurfile.id"));
        assertEquals(11L, base.getLong("welfaretype.id"));
        assertTrue(base.getBoolean("insured"));
        DynamicObject entry = base.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(101L, entry.getLong("insuranceitem.id"));
        // Uses compareTo rather than equals, because BigDecimal.equals also compares scale, so
        // 7000 and 7000.00 would differ.
        assertEquals(0, new BigDecimal("7000").compareTo(entry.getBigDecimal("numvalue")));
        assertTrue(logger.getLogCache().get(6) == null, "the good row logs nothing");

        // An unresolved code leaves the field null but the object is still built. The row's first
        // log entry is a failure whose message names the field and the unknown code.
        assertNull(unknown.getEntityDyobj("hcsi_sinsurbase").get("welfaretype"));
        ImportLogger.ImportLog log = logger.getLogCache().get(7).get(0);
        assertTrue(log.isFailed());
        assertEquals("基础资料(welfaretype)数据不存在或者不在用户权限范围内：编码\"ZZ\"", log.getMessage());
    }

    @Test
    void disabledBasedataAndBadValuesAreLogged() {
        Host.boot("seeds/files.json");
        // One row with two problems: an impossible date (month 13) and payer code WP2, which is
        // rejected with a status message rather than a not-found one.
        ImportRowEntity row = new ImportRowEntity(3, JSON.parseObject("{\"number\":\"F3\",\"welfarepayer\":{\"importprop\":\"number\",\"number\":\"WP2\"},"
                + "\"bsed\":\"2024-13-45\"}"));
        ImportLogger logger = new ImportLogger();
        ImportDataConvert2DyObjHelper.assembleImportData(EntityMetadataCache.getDataEntityType("hcsi_sinsurfile"), Arrays.asList(row), logger);
        List<ImportLogger.ImportLog> logs = logger.getLogCache().get(3);
        // The date error is logged before the basedata error, so both problems are collected and
        // the row does not stop at the first.
        assertEquals(2, logs.size());
        assertEquals("日期转换错误：bsed", logs.get(0).getMessage());
        assertEquals("基础资料(welfarepayer对应编码是:WP2)数据状态≠已审核 或者 使用状态≠可用", logs.get(1).getMessage());
    }

    @Test
    void aMultiBasedataFieldWithTwoCodesResolvesBoth() {
        Host.boot("seeds/files.json");
        // Comma-separated codes in one number fill the multi-basedata field with one entry per
        // code, so YL,YB gives two entries.
        ImportRowEntity row = new ImportRowEntity(4, JSON.parseObject("{\"number\":\"T1\",\"welfaretype\":{\"importprop\":\"number\",\"number\":\"YL,YB\"}}"));
        ImportLogger logger = new ImportLogger();
        ImportDataConvert2DyObjHelper.assembleImportData(EntityMetadataCache.getDataEntityType("hcsi_sinsurtask"), Arrays.asList(row), logger);
        assertNull(logger.getLogCache().get(4), "both codes are found");
        assertEquals(2, row.getEntityDyobj("hcsi_sinsurtask").getDynamicObjectCollection("welfaretype").size());
    }

    @Test
    void aNonNumericLongValueIsLoggedForItsRow() {
        Host.boot("seeds/files.json");
        // personindexid takes a long, so the non-numeric string yields a format error naming the
        // field.
        ImportRowEntity row = new ImportRowEntity(5, JSON.parseObject("{\"number\":\"F5\",\"personindexid\":\"abc\"}"));
        ImportLogger logger = new ImportLogger();
        ImportDataConvert2DyObjHelper.assembleImportData(EntityMetadataCache.getDataEntityType("hcsi_sinsurfile"), Arrays.asList(row), logger);
        assertEquals("数据格式错误：personindexid", logger.getLogCache().get(5).get(0).getMessage());
    }
}
