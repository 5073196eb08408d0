/*
 * Exercises the service that writes social-insurance file standards and bases, both from interface
 * requests and from Excel rows. Each test builds request maps, runs them as one batch through
 * invokeOperation with a parameter object that names the operation, then reads the result's data
 * list and the stored hcsi_sinsurfilestd and hcsi_sinsurbase records. The tests cover saving on a
 * draft file, which versions count as current, per-request validation, a welfare type insured
 * twice in one batch, history changes on an audited file, and Excel imports that must take and
 * release the calculation mutex.
 */
package kd.sit.hcsi.business.file.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.basecal.BaseCalMutexUtils;
import standin.Host;
import standin.Values;

/**
 * File standards and bases written from interface requests and from Excel rows.
 */
class SinSurFileStdAndBaseServiceImplTest {

    @BeforeEach
    void boot() {
        // Each test starts from the stdbases seed, so files 501 to 505, their standards and their
        // bases begin in the same state every time.
        Host.boot("seeds/stdbases.json");
    }

    /**
     * Builds one interface request as JSON text. A null stdId leaves out the sinSurStdId key
     * entirely, which is how the missing-standard test triggers its error. Every request carries
     * one base, for welfare type 11, with the personal value under insurance prop 1010 and the
     * company value under 1020. Arguments are spliced in without escaping, so they must not
     * contain quotes or backslashes.
     */
    private static Map<String, Object> request(Object uniqueCode, long fileId, Long stdId, String bsed, String personal, String company) {
        return JSON.parseObject("{\"uniqueCode\":\"" + uniqueCode + "\",\"sinSurFileStd\":{\"sinSurFileId\":" + fileId + ",\"bsed\":\"" + bsed + "\""
                + (stdId == null ? "" : ",\"sinSurStdId\":" + stdId) + "},\"sinSurFileBases\":[{\"welfareTypeId\":11,\"bsed\":\"" + bsed
                + "\",\"insured\":true,\"description\":\"请求\",\"insuranceItem\":[{\"insurancePropId\":1010,\"insurancePropValue\":\"" + personal
                + "\"},{\"insurancePropId\":1020,\"insurancePropValue\":\"" + company + "\"}]}]}");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    private static Map<String, Object> run(String method, Map<String, Object>... requests) {
        // The method name given to the parameter object selects the operation. All requests go in
        // as one list, so checks across requests, such as the duplicate-insured one, see the whole
        // batch.
        return new SinSurFileStdAndBaseServiceImpl().invokeOperation(new SinSurFileStdAndBaseParamInterfaceImpl(method), Arrays.asList(requests));
    }

    private static DynamicObject[] query(String entity, QFilter filter) {
        // Ordering by id ascending keeps element zero stable when more than one record matches.
        return HRBaseServiceHelper.create(entity).query("id", filter.toArray(), "id asc");
    }

    private static BigDecimal value(DynamicObject base, long propId) {
        // Scans the base's entry rows for the given insurance prop and returns its numeric value.
        // It returns null when no row matches, and the caller's compareTo then throws instead of
        // passing.
        for (DynamicObject entry : base.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("insuranceprop.id") == propId) {
                return entry.getBigDecimal("numvalue");
            }
        }
        return null;
    }

    @Test
    void draftFileGetsItsStandardAndBaseSaved() {
        // File 501 is a draft in the seed, so a plain save is allowed. The personal value 5000.6
        // checks rounding.
        Map<String, Object> result = run("saveSinSurFileStdAndBases", request("U1", 501L, 31L, "2024-03-01", "5000.6", "6000"));
        assertEquals(Boolean.TRUE, result.get("success"), JSON.toJSONString(result));
        // The file number is taken from the stored file, not from the request.
        assertEquals("F1", data(result).get(0).get("fileNumber"));
        DynamicObject[] stds = query("hcsi_sinsurfilestd", new QFilter("sinsurfile", "=", 501L));
        assertEquals(1, stds.length);
        assertEquals(31L, stds[0].getLong("sinsurstd.id"));
        assertEquals(Values.toDate("2024-03-01"), stds[0].getDate("bsed"));
        DynamicObject[] bases = query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 501L));
        assertEquals(1, bases.length);
        assertEquals(11L, bases[0].getLong("welfaretype.id"));
        // The stored value 5000.6 is rounded half up to 5001. compareTo is used so that 5001 and
        // 5001.00 both pass.
        assertEquals(0, new BigDecimal("5001").compareTo(value(bases[0], 1010L)), "rounded half up to the yuan by the standard's rule");
        assertEquals(0, new BigDecimal("6000").compareTo(value(bases[0], 1020L)));
        // The request names only insurance props, so item 101 on the entry row comes from the
        // stored setup.
        assertEquals(101L, bases[0].getDynamicObjectCollection("entryentity").get(0).getLong("insuranceitem.id"));
    }

    @Test
    void savedStandardsAndBasesAreTheFilesCurrentVersions() {
        // Three files are saved in one batch. File 505 gets an earlier start date, 2024-01-01,
        // than the other two.
        Map<String, Object> result = run("saveSinSurFileStdAndBases", request("U1", 501L, 31L, "2024-03-01", "5000", "6000"),
                request("U4", 504L, 31L, "2024-03-01", "5100", "6100"), request("U5", 505L, 31L, "2024-01-01", "5200", "6200"));
        assertEquals(Boolean.TRUE, result.get("success"), JSON.toJSONString(result));
        assertEquals(31L, SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(501L).getLong("sinsurstd.id"));
        assertEquals(31L, SinSurFileStdServiceHelper.queryCurrentVersionFileSinSurStd(504L).getLong("sinsurstd.id"));
        // Returns the current bases grouped by file id, so each file's list can be checked
        // separately.
        Map<Long, List<DynamicObject>> bases = SinSurFileStdImportServiceHelper.queryCurrentSinSurFileBases(Arrays.asList(501L, 504L, 505L));
        DynamicObject audited = bases.get(504L).get(0);
        // For file 504 the current record carries its own primary key as boid and status C.
        assertEquals(audited.getPkValue(), audited.get("boid"));
        assertEquals("C", audited.getString("status"));
        assertEquals(0, new BigDecimal("5100").compareTo(value(audited, 1010L)));
        // Saving on the draft file 501 leaves exactly one current base, not a second copy.
        assertEquals(1, bases.get(501L).size());
        // The new 5200 value is what reads as current for file 505, even with its earlier start
        // date.
        assertEquals(0, new BigDecimal("5200").compareTo(value(bases.get(505L).get(0), 1010L)), "the changed bases stay current");
    }

    @Test
    void requestsFailWithTheCodeAndMessageOfTheirFirstFault() {
        // Three faulty requests: U1 has no standard id, U2 has a negative personal value and U3
        // names file 999, which does not exist. Each request must report its own first fault.
        Map<String, Object> result = run("saveSinSurFileStdAndBases", request("U1", 501L, null, "2024-03-01", "5000", "6000"),
                request("U2", 501L, 31L, "2024-03-01", "-1", "6000"), request("U3", 999L, 31L, "2024-03-01", "1", "1"));
        // One failing request makes the overall result fail.
        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, Map<String, Object>> byCode = new HashMap<>();
        // Results are keyed by uniqueCode because the test does not rely on the order of the data
        // list.
        data(result).forEach(item -> byCode.put(item.get("uniqueCode"), item));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_STD_ID.getErrorCode(), byCode.get("U1").get("errorCode"));
        assertEquals("请填写参保标准ID字段", byCode.get("U1").get("message"));
        assertEquals("基数的数值必须大于等于0。", byCode.get("U2").get("message"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_NOT_EXISTS.getErrorCode(), byCode.get("U3").get("errorCode"));
        // U1 and U2 both target file 501 and both fail, so no base may be stored for it.
        assertEquals(0, query("hcsi_sinsurbase", new QFilter("sinsurfile", "=", 501L)).length);
    }

    @Test
    void aWelfareTypeInsuredTwiceForOnePersonInOneBatchFails() {
        // Files 501 and 503 both insure welfare type 11. The expected PARAM_REPEAT_INSURED error
        // means the seed ties both files to one person, so neither request may pass.
        Map<String, Object> result = run("saveSinSurFileStdAndBases", request("U1", 501L, 31L, "2024-03-01", "5000", "6000"),
                request("U3", 503L, 31L, "2024-03-01", "5000", "6000"));
        List<Map<String, Object>> failed = new ArrayList<>();
        data(result).stream().filter(item -> Boolean.FALSE.equals(item.get("success"))).forEach(failed::add);
        // Both requests fail, one for each file, not just the second one in the batch.
        assertEquals(2, failed.size(), "each of the two files is refused for the other");
        assertEquals(SinSurBaseErrorResultEnum.PARAM_REPEAT_INSURED.getErrorCode(), failed.get(0).get("errorCode"));
        // Neither file gets a base, so the refusal happens before anything is written.
        assertEquals(0, query("hcsi_sinsurbase", new QFilter("sinsurfile", "in", Arrays.asList(501L, 503L))).length);
    }

    @Test
    void auditedFileGetsANewVersionFromTheChangeDate() {
        // File 502 is audited, so its change goes through the history-change operation and starts
        // on the request's date.
        Map<String, Object> result = run("hisChangeSinSurFileStdAndBases", request("U2", 502L, 31L, "2024-07-01", "7000", "7500"));
        assertEquals(Boolean.TRUE, result.get("success"), JSON.toJSONString(result));
        // The new standard version is found by its business id 5102 together with the change date,
        // which separates it from the existing version.
        DynamicObject[] stds = query("hcsi_sinsurfilestd", new QFilter("boid", "=", 5102L).and("bsed", "=", Values.toDate("2024-07-01")));
        assertEquals(1, stds.length);
        DynamicObject[] bases = query("hcsi_sinsurbase", new QFilter("boid", "=", 5202L).and("bsed", "=", Values.toDate("2024-07-01")));
        assertEquals(1, bases.length);
        assertEquals(0, new BigDecimal("7000").compareTo(value(bases[0], 1010L)));
        // The new base version has no end, so its end date is 2999-12-31.
        assertEquals(Values.toDate("2999-12-31"), bases[0].getDate("bsled"));
        assertEquals(101L, bases[0].getDynamicObjectCollection("entryentity").get(0).getLong("insuranceitem.id"));
    }

    @Test
    void hisChangeDroppingAWelfareTypeWithThreeStoredItemsClosesIt() {
        // Stores an extra audited base for welfare type 12 on file 502. The request below carries
        // only type 11, so the history change drops type 12.
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_sinsurbase");
        DynamicObject dropped = helper.generateEmptyDynamicObject();
        dropped.set("id", 5213L);
        dropped.set("boid", 5203L);
        dropped.set("iscurrentversion", false);
        dropped.set("datastatus", "1");
        dropped.set("status", "C");
        dropped.set("sinsurfile", 502L);
        dropped.set("sinsurfilestd", 5112L);
        dropped.set("welfaretype", 12L);
        dropped.set("insured", true);
        dropped.set("bsed", Values.toDate("2024-01-01"));
        dropped.set("bsled", Values.toDate("2999-12-31"));
        // Item 101 appears twice, so the closing version must keep all three rows, duplicates
        // included, and not merge them.
        for (long item : new long[]{101L, 102L, 101L}) {
            dropped.getDynamicObjectCollection("entryentity").addNew().set("insuranceitem", item);
        }
        helper.saveOne(dropped);
        Map<String, Object> result = run("hisChangeSinSurFileStdAndBases", request("U2", 502L, 31L, "2024-07-01", "7000", "7500"));
        assertEquals(Boolean.TRUE, result.get("success"), JSON.toJSONString(result));
        // Dropping the type writes a closing version for business id 5203, dated from the change.
        DynamicObject[] closed = query("hcsi_sinsurbase", new QFilter("boid", "=", 5203L).and("bsed", "=", Values.toDate("2024-07-01")));
        assertEquals(1, closed.length);
        // The record is reloaded in full so that its entry rows are counted.
        assertEquals(3, helper.loadDynamicObject(closed[0].getPkValue()).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void hisChangeOnADraftFileIsRefused() {
        // File 501 is still a draft, and history change needs a file in another status, so it
        // fails with SIN_SUR_FILE_NO_STATUS.
        Map<String, Object> result = run("hisChangeSinSurFileStdAndBases", request("U1", 501L, 31L, "2024-07-01", "7000", "7500"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS.getErrorCode(), data(result).get(0).get("errorCode"));
    }

    /**
     * Builds one Excel row keyed by entity field paths. The index comes back as dataIndex in the
     * result. The start date and company value are fixed, and only the file number, welfare type
     * name and personal value vary.
     */
    private static Map<String, Object> excelRow(int index, String fileNumber, String welfareType, String personal) {
        Map<String, Object> row = new HashMap<>();
        row.put("index", index);
        row.put("sinsurfile.number", fileNumber);
        row.put("welfaretype.name", welfareType);
        row.put("bsed", "2024-09-01");
        row.put("insured", "是");
        row.put("description", "导入变更");
        row.put("personalcontribution", personal);
        row.put("companycontribution", "7600");
        return row;
    }

    @Test
    void excelRowsChangeTheBasesOfTheNamedFilesAndReleaseTheMutex() {
        // Row 5 changes a base that exists on file F2. Row 6 names a welfare type that F2 has no
        // base for. Row 7 names file F9, which must be refused on status.
        Map<String, Object> result = new HisChangeSinSurBaseServiceImpl().invokeOperation(new HisChangeSinSurBaseParamExcelImpl(),
                Arrays.asList(excelRow(5, "F2", "养老保险", "7100"), excelRow(6, "F2", "医疗保险", "1"), excelRow(7, "F9", "养老保险", "1")));
        Map<Object, Map<String, Object>> byRow = new HashMap<>();
        // Results are keyed by the row index that the import echoes back.
        data(result).forEach(item -> byRow.put(item.get("dataIndex"), item));
        assertEquals(Boolean.TRUE, byRow.get(5).get("success"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASE_NOT_EXISTS.getErrorCode(), byRow.get(6).get("errorCode"));
        assertEquals(SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS.getErrorCode(), byRow.get(7).get("errorCode"));
        DynamicObject[] bases = query("hcsi_sinsurbase", new QFilter("boid", "=", 5202L).and("bsed", "=", Values.toDate("2024-09-01")));
        assertEquals(1, bases.length);
        assertEquals("导入变更", bases[0].getString("description"));
        assertEquals(0, new BigDecimal("7100").compareTo(value(bases[0], 1010L)));
        Map<Long, String> errors = new HashMap<>();
        // Takes the mutex on file 502 again and then releases it. The error map stays empty only
        // if the import released its own hold on that file.
        BaseCalMutexUtils.deleteCalMutexData(BaseCalMutexUtils.addCalMutexData(
                Collections.singletonList(HRBaseServiceHelper.create("hcsi_sinsurfile").queryOne("id", 502L)), errors, "test", 0L));
        assertTrue(errors.isEmpty(), "no mutex is left behind");
    }

    @Test
    void excelRowOfAPersonUnderCalculationFails() {
        // Holds the calculation mutex on file 502 before the import, as a running calculation
        // would.
        BaseCalMutexUtils.addCalMutexData(Collections.singletonList(HRBaseServiceHelper.create("hcsi_sinsurfile").queryOne("id", 502L)),
                new HashMap<>(), "cal", 1L);
        Map<String, Object> result = new HisChangeSinSurBaseServiceImpl().invokeOperation(new HisChangeSinSurBaseParamExcelImpl(),
                Collections.singletonList(excelRow(5, "F2", "养老保险", "7100")));
        assertEquals(SinSurBaseErrorResultEnum.BASE_CAL_MUTEX.getErrorCode(), data(result).get(0).get("errorCode"));
        // The filter uses the date alone, so it shows that no base at all was written for the
        // import's date.
        assertEquals(0, query("hcsi_sinsurbase", new QFilter("bsed", "=", Values.toDate("2024-09-01"))).length);
    }
}
