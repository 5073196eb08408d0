/*
 * Tests the social-insurance SDK entries that other applications call. pushSocInsuranceToSalary
 * creates a push or recall log, marks the persons, queues a message, caches the log's tasks and
 * writes an operation log, and it does nothing for an unknown push type. getSocInsurancePersons
 * returns selected fields for periods and files and rejects empty input. The two calculation
 * entries normalise and check their input before stopping at a common error code.
 */
package kd.sit.hcsi.business.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;
import standin.HostState;

/**
 * G1 push and recall through the SDK, G3 the persons of a period and file; the calculation entries (D3).
 */
class KDSocInsuranceSdkHelperTest {
    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hcsi_calperson");
    private static final HRBaseServiceHelper LOGS = new HRBaseServiceHelper("hcsi_insurpushlog");

    @BeforeEach
    void boot() {
        // Each test starts from the push seed. The calculation test boots a second seed on top of
        // it.
        Host.boot("seeds/push.json");
    }

    private static DynamicObject[] persons(Long... ids) {
        // Loads calculation persons by id so that they can be handed to the SDK.
        return PERSONS.query("id", new QFilter("id", "in", Arrays.asList(ids)).toArray());
    }

    @Test
    void pushAndRecallToSalary() {
        // Push type 1 for task 801 and persons 901 and 902, with a withhold month of 2024-01 and
        // payroll group 1701.
        KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(Collections.singletonList(801L), persons(901L, 902L), "1",
                "hcsi_sinsurtask", "1", "2024-01", 1701L);
        // The new log is found as the push-type log that covers two persons.
        DynamicObject pushLog = LOGS.queryOne("id", new QFilter("pushtype", "=", "1").and("total", "=", 2));
        long logId = pushLog.getLong("id");
        assertEquals("PHCSI_INSURPUSHLOG-0003", pushLog.getString("number"));
        assertEquals("0", pushLog.getString("pushstatus"));
        assertEquals(1701L, pushLog.getLong("payrollgroup"));
        assertEquals("pushing", PERSONS.queryOne(901L).getString("pushstatus"));
        assertEquals(logId, PERSONS.queryOne(902L).getLong("pushlog"));
        Map<?, ?> message = (Map<?, ?>) HostState.queue("hsas_insurancedata_queue").get(0);
        assertEquals(Arrays.asList(901L, 902L), message.get("ids"));
        assertEquals(logId, message.get("logId"));
        // The cached task list compares against Integer 801, not Long, so it is read back as a
        // plain List.
        assertEquals(Collections.singletonList(801), SITAppCache.get("hcsi").get("log_with_tasks_cache_" + logId, List.class));
        // The operation log records the push under its operation name and description.
        DynamicObject opLog = new HRBaseServiceHelper("bos_applog").queryOne("id", new QFilter[0]);
        assertEquals("推送算薪", opLog.getString("opname"));
        assertEquals("已成功发起推送", opLog.getString("opdescription"));

        // Type 2 recalls person 905 and needs no payroll arguments. The person becomes recalling
        // and gets a log whose number starts with R.
        KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(Collections.singletonList(801L), persons(905L), "2",
                "hcsi_sinsurtask", null, null);
        assertEquals("recalling", PERSONS.queryOne(905L).getString("pushstatus"));
        assertTrue(LOGS.queryOne("id", new QFilter("pushtype", "=", "2").toArray()).getString("number").startsWith("R"));
        // The newest application log, taken by id descending, belongs to the recall.
        assertEquals("撤销推送算薪", new HRBaseServiceHelper("bos_applog").query("id", null, "id desc")[0].getString("opname"));

        KDSocInsuranceSdkHelper.pushSocInsuranceToSalary(Collections.singletonList(801L), persons(903L), "3",
                "hcsi_sinsurtask", null, null);
        // Type 3 creates no log and queues no message: four logs in total and two messages, from
        // the push and the recall.
        assertEquals(4, LOGS.count("id", null), "an unknown push type does nothing");
        assertEquals(2, HostState.queue("hsas_insurancedata_queue").size());
    }

    @Test
    void personsOfPeriodsAndFiles() {
        // Period 100 and file 701, with the fields given as one comma-separated string. Entry
        // fields come back as dotted keys on each row.
        ApiResult result = KDSocInsuranceSdkHelper.getSocInsurancePersons(Collections.singletonList(100L),
                Collections.singletonList(701L), "id,sinsurfilev.number,entryentity.amountvalue");
        assertTrue(result.getSuccess());
        List<?> rows = (List<?>) result.getData();
        assertEquals(1, rows.size());
        // equals on BigDecimal also compares scale, so the stored amount must come back as exactly
        // 80.
        assertEquals(new BigDecimal("80"), ((Map<?, ?>) rows.get(0)).get("entryentity.amountvalue"));
        assertEquals("F701", ((Map<?, ?>) rows.get(0)).get("sinsurfilev.number"));
        // An empty file list fails with the combined empty-input message.
        ApiResult none = KDSocInsuranceSdkHelper.getSocInsurancePersons(Collections.singletonList(100L), Collections.emptyList(), "id");
        assertFalse(none.getSuccess());
        assertEquals("社保期间为空，或者社保档案为空，或者查询字段为空", none.getMessage());
    }

    @Test
    void calculationEntriesCheckTheirInputThenReachTheLicenceCheck() {
        // Boots the calculation seed, replacing the push data for this test.
        Host.boot("seeds/cal.json");
        Map<String, Object> params = new HashMap<>();
        // The file ids arrive mixed: a string, a Long and a null. The call rewrites this list in
        // place to the single Long 701.
        params.put("sinsurfileidlist", Arrays.asList("701", 701L, null));
        ApiResult result = KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(100L, Arrays.asList(10L, null), "1", params);
        assertEquals(Collections.singletonList(701L), params.get("sinsurfileidlist"));
        // The first errInfo entry carries error code 1000004, the code the test name ties to the
        // licence check.
        assertEquals("1000004", ((JSONObject) result.getData()).getJSONArray("errInfo").getJSONObject(0).getString("errorCode"));
        // Type 2 with null parameters fails the input check before any licence check.
        assertEquals("社保期间为空，参保单位为空，或计算类型不为’计算‘/’更新‘",
                KDSocInsuranceSdkHelper.updateSocInsurancePersonAndCal(100L, Collections.singletonList(10L), "2", null).getMessage());
        // The task entry takes a map keyed by task id, with per-task parameters, and stops at the
        // same error code.
        ApiResult byTask = KDSocInsuranceSdkHelper.updateSocInsuranceTaskAndCal(Collections.singletonMap("801", new HashMap<>()));
        assertEquals("1000004", ((JSONObject) byTask.getData()).getJSONArray("errInfo").getJSONObject(0).getString("errorCode"));
    }
}
