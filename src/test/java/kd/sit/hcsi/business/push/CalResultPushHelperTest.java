/*
 * Exercises the push-to-salary helper end to end on the push seed. checkPushedCalPersonDys sorts
 * persons into a caller-supplied list of pushable ones, and that list feeds
 * generatePushRecordAndUpdatePersons. That call creates the push log, marks the persons, publishes
 * a message and releases the task mutex. getCalPersonByIds shows the payload, updateLog applies
 * per-person results to the log, persons and task, and rePushFailedLog retries seeded logs. Shared
 * host state exposes queued messages, held locks and open publishers.
 */
package kd.sit.hcsi.business.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.HostState;

/**
 * G2: the data sent for a push, results taken back, stale logs; then the push and recall conditions.
 */
class CalResultPushHelperTest {
    /**
     * Persons and push logs are read back through these helpers after each step.
     */
    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hcsi_calperson");
    private static final HRBaseServiceHelper LOGS = new HRBaseServiceHelper("hcsi_insurpushlog");

    @BeforeEach
    void boot() {
        Host.boot("seeds/push.json");
    }

    @Test
    void sendDataTakeResultsBackAndRepush() {
        List<DynamicObject> couldPush = new ArrayList<>();
        // Push type 1 checks for pushing. Person 903 is refused and its message is collected in
        // errInfo, while the two pushable persons are appended to couldPush, an output parameter.
        ApiResult check = CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(901L, 902L, 903L), "1", couldPush, "hcsi_sinsurtask");
        assertFalse(check.getSuccess());
        assertEquals(Collections.singletonList("F702：只有已审核且未推送算薪的社保明细才能推送算薪。"), ((JSONObject) check.getData()).get("errInfo"));
        assertEquals(2, couldPush.size());

        // Takes the task mutex the way a caller does before pushing, since the push is expected to
        // release it.
        MutexServiceHelper.require("hcsi_sinsurtask", "801", "donothing_push");
        CalResultPushHelper.generatePushRecordAndUpdatePersons("1", couldPush.toArray(new DynamicObject[0]),
                Collections.singletonList(801L), null, null, null);
        // The new log's id is read from person 901, which the push pointed at the log.
        long logId = PERSONS.queryOne(901L).getLong("pushlog");
        List<Map<String, Object>> data = CalResultPushHelper.getCalPersonByIds(Arrays.asList(901L, 902L));
        Map<String, Object> first = data.get(0);
        assertEquals("F701", first.get("filenumber"));
        assertEquals(601L, first.get("person"));
        assertEquals("202401", first.get("sinsurperiodnumber"));
        assertEquals(LOGS.queryOne(logId).getString("batchid"), first.get("batchid"));
        // Entry rows in the payload carry the currency id, 401 here.
        assertEquals(401L, ((List<Map<String, Object>>) first.get("entryentity")).get(0).get("currency"));

        // Person 901 succeeded and 902 failed with a reason. The log ends in status 1 with one
        // success and one failure row. 901 becomes pushed, 902 goes back to notpush, and the task
        // is partly pushed after its first push.
        CalResultPushHelper.updateLog("1", Collections.singletonList(901L), Collections.singletonMap(902L, "薪资期间已锁定"), logId);
        DynamicObject pushLog = LOGS.queryOne(logId);
        assertEquals("1", pushLog.getString("pushstatus"));
        assertEquals(1, pushLog.getInt("success"));
        assertNotNull(pushLog.getDate("endtime"));
        assertEquals("薪资期间已锁定", pushLog.getDynamicObjectCollection("pushfailentity").get(0).getString("pushfailreason"));
        assertEquals("pushed", PERSONS.queryOne(901L).getString("pushstatus"));
        assertEquals(logId, PERSONS.queryOne(901L).getLong("pushlognew"));
        assertEquals("notpush", PERSONS.queryOne(902L).getString("pushstatus"));
        DynamicObject task = new HRBaseServiceHelper("hcsi_sinsurtask").queryOne(801L);
        assertEquals("1", task.getString("pushstatus"), "partly pushed");
        assertEquals(1, task.getInt("pushcount"));
        // Both the task mutex and the lock taken on the log during the update must be released.
        assertTrue(HostState.LOCKS.isEmpty(), "task mutex and log lock released");

        // The queue is cleared so that element zero is the retry message.
        HostState.queue("hsas_insurancedata_queue").clear();
        // In the seed, log 1801 is still retryable and is resent for person 905 with a repush
        // count of 1. Log 1802 is at its sixth try, so it is marked failed with a system error and
        // its person 906 is reset to notpush.
        CalResultPushHelper.rePushFailedLog();
        assertEquals(1, LOGS.queryOne(1801L).getInt("repushnum"));
        Map<?, ?> resent = (Map<?, ?>) HostState.queue("hsas_insurancedata_queue").get(0);
        assertEquals(Collections.singletonList(905L), resent.get("ids"));
        assertEquals("2024-01", resent.get("withholddate"));
        DynamicObject failed = LOGS.queryOne(1802L);
        assertEquals("1", failed.getString("pushstatus"), "the sixth try fails the log");
        assertEquals("系统错误，请联系管理员", failed.getDynamicObjectCollection("pushfailentity").get(0).getString("pushfailreason"));
        assertEquals("notpush", PERSONS.queryOne(906L).getString("pushstatus"));
    }

    @Test
    void thePushClosesItsPublisher() {
        List<DynamicObject> couldPush = new ArrayList<>();
        CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(901L, 902L), "1", couldPush, "hcsi_sinsurtask");
        CalResultPushHelper.generatePushRecordAndUpdatePersons("1", couldPush.toArray(new DynamicObject[0]),
                Collections.singletonList(801L), null, null, null);
        // One push publishes exactly one message, and the publisher is closed afterwards.
        assertEquals(1, HostState.queue("hsas_insurancedata_queue").size());
        assertTrue(HostState.OPEN_PUBLISHERS.isEmpty());
    }

    @Test
    void onlyPushedPersonsAreRecalled() {
        List<DynamicObject> couldRecall = new ArrayList<>();
        // Type 2 checks for recall. In this seed neither 901 nor 905 is in a recallable state, so
        // both ids are returned and nothing is collected.
        ApiResult check = CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(901L, 905L), "2", couldRecall, "hcsi_sinsurtask");
        assertEquals(Arrays.asList(901L, 905L), ((JSONObject) check.getData()).get("errCalPeronIds"));
        assertTrue(couldRecall.isEmpty());
        // Any type other than 1 or 2 is rejected with the same message as empty input.
        assertEquals("根据社保明细id查询数据为空，或者推送类型枚举值错误，或者当前操作所在实体为空。",
                CalResultPushHelper.checkPushedCalPersonDys(Arrays.asList(901L), "3", couldRecall, "hcsi_sinsurtask").getMessage());
    }
}
