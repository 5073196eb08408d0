/*
 * Builds a service through SocialInsuranceCalService.calServiceFactory for each calType used here
 * and calls updatePersonAndCal. It then reads the failures from the errInfo array of the result
 * data, where each entry has an errorCode, a level, messages and the period, payer or task
 * concerned. Types "1" and "3" take period and payer sets, while "5" and "6" take task ids and a
 * params map. On this seed every valid path ends at the licence check, so the tests check what
 * happens before it and that tasks, records and locks are left as they were.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.HostState;
import standin.Store;

/**
 * D3 and D4: the calculation services made by calServiceFactory, run through updatePersonAndCal.
 */
class CalServicesTest {

    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
    }

    /**
     * The first factory argument is null in every test, and calType chooses the service.
     */
    private static ApiResult run(String calType, Set<Long> periods, Set<Long> payers, Set<Long> taskIds, Map<String, Object> params) {
        return SocialInsuranceCalService.calServiceFactory(null, periods, payers, calType, taskIds, params).updatePersonAndCal();
    }

    /**
     * Error codes are kept in order, so a test can assert both which errors occurred and in what
     * order.
     */
    private static List<String> errorCodes(ApiResult result) {
        JSONArray errInfo = ((JSONObject) result.getData()).getJSONArray("errInfo");
        return errInfo.stream().map(info -> ((JSONObject) info).getString("errorCode")).collect(Collectors.toList());
    }

    private static JSONObject error(ApiResult result, int index) {
        return ((JSONObject) result.getData()).getJSONArray("errInfo").getJSONObject(index);
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void createWithAnInvalidPeriodGivesItsErrorEntry() {
        // Period 101 gives code 1000000 with the periodId on the entry, and no task is created.
        ApiResult result = run("1", set(101L), set(10L), null, null);
        assertFalse(result.getSuccess());
        assertEquals(Collections.singletonList("1000000"), errorCodes(result));
        assertEquals(101L, error(result, 0).getLongValue("periodId"));
        assertEquals(4, Store.loadAll("hcsi_sinsurtask").size());
    }

    @Test
    void createWithValidInputStopsAtTheLicenceCheck() {
        // A valid create for period 100 and payer 10 ends with code 1000004 at level error, with a
        // message beginning 许可校验不通过.
        ApiResult result = run("1", set(100L), set(10L), null, null);
        assertFalse(result.getSuccess());
        assertEquals(Collections.singletonList("1000004"), errorCodes(result));
        assertEquals("error", error(result, 0).getString("errorLevel"));
        assertTrue(error(result, 0).getJSONArray("errorMsgs").getString(0).startsWith("许可校验不通过"));
        assertEquals(4, Store.loadAll("hcsi_sinsurtask").size(), "no task is created");
    }

    @Test
    void createForAPayerWithoutFilesGivesTheNoFileEntry() {
        ApiResult result = run("1", set(100L), set(20L), null, null);
        assertEquals(Collections.singletonList("1000005"), errorCodes(result));
        assertEquals(4, Store.loadAll("hcsi_sinsurtask").size());
    }

    @Test
    void updateStopsAtTheLicenceCheckAndReleasesTheLock() {
        // The update for payer 10 locks task 801 and then stops at the licence check. The lock
        // must be free again afterwards, and 801's two persons must be unchanged.
        ApiResult result = run("3", set(100L), set(10L), null, null);
        assertEquals(Collections.singletonList("1000004"), errorCodes(result));
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "801", "donothing_updatecal").isSuccess());
        assertEquals(2, new HRBaseServiceHelper("hcsi_calperson").count("id", new QFilter("sinsurtask", "=", 801L).toArray()));
    }

    @Test
    void updateLeavesATaskWhoseLockIsHeldElsewhere() {
        // Holding 805's lock under another key makes the update leave that task: its person stays,
        // and the lock keeps the other key.
        MutexServiceHelper.require("hcsi_sinsurtask", "805", "x");
        run("3", set(100L), set(20L), null, null);
        assertEquals(1, new HRBaseServiceHelper("hcsi_calperson").count("id", new QFilter("sinsurtask", "=", 805L).toArray()),
                "the locked task's person is not reset");
        assertEquals("x", HostState.LOCKS.get("mutex:hcsi_sinsurtask:805"));
    }

    @Test
    void updateOfAPeriodAndPayerWithoutTaskGivesItsEntry() {
        // Period 102 with payer 10 has no task, so a 1000003 entry names both in its message.
        ApiResult result = run("3", set(102L), set(10L), null, null);
        assertEquals(Collections.singletonList("1000003"), errorCodes(result));
        assertEquals("社保期间“2024年2月”和参保单位“甲公司”不存在社保任务。", error(result, 0).getJSONArray("errorMsgs").getString(0));
    }

    @Test
    void updateOfGivenTasksReportsMissingOnesAndStopsAtTheLicenceCheck() {
        Map<String, Object> params = new HashMap<>();
        // Missing task 9999 is reported first as 1000034 with its taskId, then existing task 801
        // reaches the licence check, so entries follow processing order.
        params.put("taskParamsMap", new HashMap<>());
        ApiResult result = run("6", null, null, set(801L, 9999L), params);
        assertEquals(Arrays.asList("1000034", "1000004"), errorCodes(result));
        assertEquals(9999L, error(result, 0).getLongValue("taskId"));
    }

    @Test
    void updateOfAClosedGivenTaskIsReported() {
        // Closed task 802 gives 1000013, and its lock is freed even though the task is rejected.
        ApiResult result = run("6", null, null, set(802L), new HashMap<>());
        assertEquals(Collections.singletonList("1000013"), errorCodes(result));
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "802", "x").isSuccess(), "its lock is released");
    }

    @Test
    void recalculationFromThePersonListStopsAtTheLicenceCheck() {
        Map<String, Object> params = new HashMap<>();
        // For type "5", calTaskToFileMap maps each task to the files to recalculate. The licence
        // entry carries task 801's period 100 and payer 10, and its status stays "0" with no
        // record made.
        Map<Long, Set<Long>> taskToFiles = new HashMap<>();
        taskToFiles.put(801L, set(701L));
        params.put("calTaskToFileMap", taskToFiles);
        ApiResult result = run("5", null, null, set(801L), params);
        assertEquals(Collections.singletonList("1000004"), errorCodes(result));
        assertEquals(100L, error(result, 0).getLongValue("periodId"));
        assertEquals(10L, error(result, 0).getLongValue("companyId"));
        assertEquals("0", new HRBaseServiceHelper("hcsi_sinsurtask").queryOne(801L).getString("taskstatus"));
        assertEquals(0, Store.loadAll("hcsi_sinsurgenrecord").size(), "no record is made");
    }

    @Test
    void recalculationOfOnlyAStoppedFileReportsTheTaskAndLeavesIt() {
        // The task is first set to status "2". When its only file to recalculate is 703, the entry
        // reports task 801, the status stays "2", no record is made and the lock is freed.
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject task = taskHelper.queryOne(801L);
        task.set("taskstatus", "2");
        taskHelper.updateOne(task);
        Map<String, Object> params = new HashMap<>();
        params.put("calTaskToFileMap", Collections.singletonMap(801L, set(703L)));
        ApiResult result = run("5", null, null, set(801L), params);
        assertEquals(801L, error(result, 0).getLongValue("taskId"));
        assertEquals("2", taskHelper.queryOne(801L).getString("taskstatus"));
        assertEquals(0, Store.loadAll("hcsi_sinsurgenrecord").size(), "no record is made");
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "801", "x").isSuccess(), "its lock is released");
    }
}
