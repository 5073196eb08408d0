/*
 * Checks SinSurFileStdServiceHelper, plus a few SinSurFileStdImportServiceHelper queries, against
 * the files seed, which is reloaded before each test. It covers the insured-conflict check for one
 * file and for a batch, inclusive date overlap, and lookups of standard versions, file versions
 * and standard items at a date. It also covers building and saving a new base version in a history
 * change, the extension-point defaults, and the two list forms. The same seed ids recur
 * throughout: file 501 with version 5011, standard 31 with version 32, payer 21, welfare types 11
 * and 12, props 1010 to 1030, and bases 5201 to 5203.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import standin.Host;
import standin.Values;
import standin.Store;

/**
 * Versions, standards, the duplicate-insured check, history changes and the extension points of
 * the file-standard helpers.
 */
class SinSurFileStdServiceHelperTest {

    @BeforeEach
    void boot() {
        Host.boot("seeds/files.json");
    }

    @Test
    void anotherFileInsuredForTheSameTypeInOverlappingDatesIsFound() {
        // A conflict is returned only when both the other file's period and its base's period
        // overlap the given range. For type 11 that holds from July to December, giving file F2,
        // while the January–February and March–May ranges give null.
        DynamicObject conflict = SinSurFileStdServiceHelper.welfareTypeInsuredFile(501L, 9001L, 11L, Values.toDate("2024-07-01"), Values.toDate("2024-12-31"));
        assertEquals("F2", conflict.getString("number"));
        assertNull(SinSurFileStdServiceHelper.welfareTypeInsuredFile(501L, 9001L, 11L, Values.toDate("2024-01-01"), Values.toDate("2024-02-28")),
                "the other file only starts in March");
        assertNull(SinSurFileStdServiceHelper.welfareTypeInsuredFile(501L, 9001L, 11L, Values.toDate("2024-03-01"), Values.toDate("2024-05-31")),
                "the other file's base only starts in June");
    }

    @Test
    void batchCheckReportsTheConflictingFileAndBaseButSkipsMultiAreaTypes() {
        // The batch result is keyed by the checked file id. Under it, hcsi_sinsurbase holds the
        // conflicting base and hcsi_sinsurfile the conflicting file, which is identified by boid
        // 502.
        Map<Long, Map<String, DynamicObject>> conflicts = SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(
                Collections.singletonList(Store.loadById("hcsi_sinsurfile", 501L)));
        assertEquals(5202L, conflicts.get(501L).get("hcsi_sinsurbase").getLong("id"), "type 11 conflicts; type 12 may be paid in several areas");
        assertEquals(502L, conflicts.get(501L).get("hcsi_sinsurfile").getLong("boid"));
        // Deleting base 5202 removes the only conflict, and the same check then returns an empty
        // map. So the conflict rests on a base, not on the file alone.
        HRBaseServiceHelper.create("hcsi_sinsurbase").deleteByFilter(new kd.bos.orm.query.QFilter("id", "=", 5202L).toArray());
        assertTrue(SinSurFileStdServiceHelper.validateWelfareTypeInsuredFile(
                Collections.singletonList(Store.loadById("hcsi_sinsurfile", 501L))).isEmpty());
    }

    @Test
    void overlapIncludesBothEnds() {
        // Ranges that touch on 31 January overlap because both ends count. Ending the first range
        // on the 30th leaves a one-day gap and no overlap.
        assertTrue(SinSurFileStdServiceHelper.checkTimesHasOverlap(Values.toDate("2024-01-01"), Values.toDate("2024-01-31"), Values.toDate("2024-01-31"), Values.toDate("2024-03-01")));
        assertFalse(SinSurFileStdServiceHelper.checkTimesHasOverlap(Values.toDate("2024-01-01"), Values.toDate("2024-01-30"), Values.toDate("2024-01-31"), Values.toDate("2024-03-01")));
    }

    @Test
    void versionsAndStandardsAtADate() {
        // Version 32 of standard 31 is in force on 1 May 2024, while no version covers May 2023.
        assertEquals(32L, SinSurFileStdServiceHelper.querySinSurStdVersion(Values.toDate("2024-05-01"), 31L).getLong("id"));
        assertNull(SinSurFileStdServiceHelper.querySinSurStdVersion(Values.toDate("2023-05-01"), 31L));
        assertEquals(42L, SinSurFileStdServiceHelper.queryCoandDimRef(Values.toDate("2024-05-01"), 21L).getLong("id"));
        // The standards of payer 21 at the date, with the third argument null; the single result
        // is standard 31.
        List<DynamicObject> standards = SinSurFileStdServiceHelper.querySinSurStd(Values.toDate("2024-05-01"), 21L, null);
        assertEquals(1, standards.size());
        assertEquals(31L, standards.get(0).getLong("id"));
        assertEquals(5011L, SinSurFileStdServiceHelper.querySinSurFileVersion(Values.toDate("2024-05-01"), 501L).getLong("id"),
                "the history version, since the current one is not in status A");
        assertEquals(5101L, SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(501L).getLong("id"));
        // querySinSurFileStdBase returns an array, here the two bases of file 501 under standard
        // 31.
        assertEquals(2, SinSurFileStdServiceHelper.querySinSurFileStdBase(501L, 31L).length);
        // The list query and the count agree on the two files of payer 21, the same two that the
        // export test writes.
        assertEquals(2, SinSurFileStdImportServiceHelper.querySinSurFile(null, 21L).size());
        assertEquals(2, SinSurFileStdImportServiceHelper.countSinSurFile(21L));
        assertEquals(5201L, SinSurFileStdImportServiceHelper.querySinSurFileBase(11L, Store.loadById("hcsi_sinsurfile", 501L)).getLong("id"));
    }

    @Test
    void earlierOrContainingVersionIsTaken() {
        List<DynamicObject> versions = Arrays.asList(Store.loadById("hcsi_sinsurfile", 501L), Store.loadById("hcsi_sinsurfile", 502L));
        // Given both versions, June 2023 selects 501. Given 502 alone, May 2024 selects it, but 31
        // December 2999 selects nothing because that end date lies outside the version's range.
        assertEquals(501L, SinSurFileStdServiceHelper.getSourceVersion(Values.toDate("2023-06-01"), versions).getLong("id"));
        assertEquals(502L, SinSurFileStdServiceHelper.getSourceVersion(Values.toDate("2024-05-01"), versions.subList(1, 2)).getLong("id"));
        assertNull(SinSurFileStdServiceHelper.getSourceVersion(Values.toDate("2999-12-31"), versions.subList(1, 2)), "bsled is exclusive here");
    }

    @Test
    void truncationCodeAttributeSettingsAndStandardItems() {
        DynamicObject stdVersion = Store.loadById("sitbs_sinsurstd", 32L);
        // The truncation code comes from standard version 32's item for the given welfare type and
        // prop. Type 12 has no such item, so the result is null.
        assertEquals("2", SinSurFileStdServiceHelper.getTruncationCode(11L, 1020L, stdVersion));
        assertNull(SinSurFileStdServiceHelper.getTruncationCode(12L, 1020L, stdVersion), "no item of that type");
        // Settings are nested by welfare type, then by prop. An asked prop can map to an explicit
        // false, as with 11/1030 and 12/1010, not just to true.
        Map<Long, Map<Long, Boolean>> settings = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(Arrays.asList(11L, 12L), Arrays.asList(1010L, 1020L, 1030L));
        assertEquals(Boolean.TRUE, settings.get(11L).get(1010L));
        assertEquals(Boolean.FALSE, settings.get(11L).get(1030L));
        assertEquals(Boolean.FALSE, settings.get(12L).get(1010L));
        // Items are nested by file version id, then welfare type, then field name. Here that gives
        // the contributions 5000 and 6000 for version 5011 under standard version 32.
        Map<Long, Map<Long, Map<String, Object>>> items = SinSurFileStdServiceHelper.querySinsurFileRefStandardItem(Store.loadById("hcsi_sinsurfile", 5011L), 32L, Values.toDate("2024-05-01"));
        assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) items.get(5011L).get(11L).get("personalcontribution")));
        assertEquals(0, new BigDecimal("6000").compareTo((BigDecimal) items.get(5011L).get(11L).get("companycontribution")));
        // queryInsuranceItem maps welfare type to prop to item, so type 11's prop 1010 resolves to
        // item 101. The history-change test passes the same map.
        assertEquals(101L, SinSurFileStdImportServiceHelper.queryInsuranceItem(Collections.singletonList(11L)).get(11L).get(1010L).getLong("id"));
    }

    @Test
    void historyChangeBuildsAndSavesANewBaseVersion() {
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        // The changed copy has id 0 and boid pointing at 5201, and its entryentity is empty.
        DynamicObject copy = SinSurFileStdServiceHelper.createChangedDynamicObject(baseHelper, Store.loadById("hcsi_sinsurbase", 5201L));
        assertEquals(5201L, copy.getLong("boid"));
        assertEquals(0L, copy.getLong("id"));
        assertTrue(copy.getDynamicObjectCollection("entryentity").isEmpty(), "entries are left for the caller");

        // Keys follow the base-setting form: entry-prefixed dates and description, a welfare type
        // id, the insured flag and the two contribution amounts.
        Map<String, Object> fields = new HashMap<>();
        fields.put("entrybsed", Values.toDate("2024-07-01"));
        fields.put("entrybsled", Values.toDate("2999-12-31"));
        fields.put("welfaretypeid", 11L);
        fields.put("insured", Boolean.TRUE);
        fields.put("entrydescription", "调整");
        fields.put("personalcontribution", new BigDecimal("8800"));
        fields.put("companycontribution", new BigDecimal("9900"));
        DynamicObject entryRow = mapRow(fields);
        Map<Long, Map<Long, DynamicObject>> itemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(Collections.singletonList(11L));
        // Builds a base from file standard 5101, the form row and the item map. The result is a
        // base for type 11 with two entries.
        DynamicObject newBase = SinSurFileStdServiceHelper.createNewSinSurBase(baseHelper, Store.loadById("hcsi_sinsurfilestd", 5101L), entryRow, itemMap);
        assertEquals(11L, newBase.getLong("welfaretype.id"));
        assertEquals(2, newBase.getDynamicObjectCollection("entryentity").size());
        // Saves the new version, then reloads it by its success pk id. The reload confirms the
        // file link, the description taken from entrydescription, and the personal value 8800
        // under prop 1010 with item 101.
        OperationResult result = SinSurFileStdServiceHelper.hisChangeSinSurBase(Collections.singletonList(newBase));
        assertTrue(result.isSuccess());
        DynamicObject saved = Store.loadById("hcsi_sinsurbase", (Long) result.getSuccessPkIds().get(0));
        assertEquals(501L, saved.getLong("sinsurfile.id"));
        assertEquals("调整", saved.getString("description"));
        // personal stays null when no entry has prop 1010. In that case the compareTo below throws
        // rather than passing.
        BigDecimal personal = null;
        for (DynamicObject entry : saved.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("insuranceprop.id") == 1010L) {
                personal = entry.getBigDecimal("numvalue");
                assertEquals(101L, entry.getLong("insuranceitem.id"));
            }
        }
        assertEquals(0, new BigDecimal("8800").compareTo(personal));
        // An empty list is not saved at all; the helper returns null instead of an
        // OperationResult.
        assertNull(SinSurFileStdServiceHelper.hisChangeSinSurBase(Collections.<DynamicObject>emptyList()));
    }

    /** A row of the base-setting form: plain fields named as the form names them. */
    private static DynamicObject mapRow(Map<String, Object> fields) {
        // A DynamicObjectType with one Object-typed property per key lets the map be passed where
        // a DynamicObject row is expected.
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("row");
        fields.keySet().forEach(name -> type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(name, Object.class)));
        DynamicObject row = new DynamicObject(type);
        fields.forEach(row::set);
        return row;
    }

    @Test
    void extensionPointsRunTheirDefaults() {
        // The replace event carries file 501, standard 31 and one insured type-11 entry whose prop
        // 1010 holds 8000, together with the strings API and save.
        InsuranceItemDto item = new InsuranceItemDto(1010L);
        item.setInsurancePropValue("8000");
        SinSurFileBaseReplaceNumValueEvent replace = new SinSurFileBaseReplaceNumValueEvent(Collections.singletonList(new SinSurFileBaseDto(501L, 31L,
                Collections.singletonList(new SinSurFileBaseEntDto(11L, true, Values.toDate("2024-01-01"), Collections.singletonList(item))))), "API", "save");
        // After the default replacement the value is unchanged. Parsing gives 8000 for an insured
        // type and null when the type is not insured.
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(replace);
        Map<Long, SinSurFileBaseEntDto> byType = Collections.singletonMap(11L, replace.getSinSurFileBaseDtos().get(0).getSinSurFileBaseEntDtos().get(0));
        Map<Long, Map<Long, Boolean>> attrs = Collections.singletonMap(11L, Collections.singletonMap(1010L, Boolean.TRUE));
        assertEquals("8000", SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(byType, 11L, true, 1010L, attrs));
        assertNull(SinSurFileStdServiceHelper.parseSinSurFileBaseEntEvent(byType, 11L, false, 1010L, attrs), "not insured");

        SinSurFileBaseHisChangeEvent change = new SinSurFileBaseHisChangeEvent(Store.loadById("hcsi_sinsurbase", 5201L), Store.loadById("hcsi_sinsurbase", 5203L), true);
        // The flag passed as true to the event is still true after the default isChange run on
        // bases 5201 and 5203.
        SinSurFileStdServiceHelper.isChange(change);
        assertTrue(change.isChange());
        SinSurFileBaseImportAddExcelColumnEvent columns = new SinSurFileBaseImportAddExcelColumnEvent(new java.util.ArrayList<>());
        // The default leaves the head list empty, adding no Excel columns.
        SinSurFileStdServiceHelper.addExcelColumn(columns);
        assertTrue(columns.getHeadList().isEmpty());
    }

    @Test
    void listFormsOfBasesAndTheirVersions() {
        // The base list opens as a main new tab page. The history list carries the caption, the
        // showhisversion option and a first filter on iscurrentversion.
        ListShowParameter list = SinSurFileStdServiceHelper.getSinSurBaseListForm();
        assertEquals("hcsi_sinsurbase", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        ListShowParameter history = SinSurFileStdServiceHelper.getSinSurBaseHisListForm();
        assertEquals("社保基数设置版本", history.getCaption());
        assertEquals("showhisversion", history.getCustomParam("option"));
        assertEquals("iscurrentversion", history.getListFilterParameter().getQFilters().get(0).getProperty());
    }
}
