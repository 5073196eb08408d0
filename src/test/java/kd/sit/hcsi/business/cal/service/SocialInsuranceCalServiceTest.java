/*
 * Drives SocialInsuranceCalService's audit and unaudit through three entry points. The task page
 * path shows a progress form and caches progress; the interface call returns a success flag and an
 * error list; the person-list path works on selected ids. Under them,
 * addAuditOrUnauditFailListAndSave applies the status rules, and checkTaskIfShotDown decides the
 * closed-task tip. Calculation status 0 audits to 2, and 2 goes back to 0 unless the person was
 * pushed. Failures are grouped by task number, then file number.
 */
package kd.sit.hcsi.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;
import standin.View;

/**
 * D5-D8: audit and unaudit of tasks and persons, and the closed-task check; then the rules they rest on.
 */
class SocialInsuranceCalServiceTest {
    /**
     * One instance serves every test; the state the tests check lives in the seeded tables, which
     * are reloaded before each test.
     */
    private final SocialInsuranceCalService service = new SocialInsuranceCalService();

    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
    }

    /**
     * Reads the stored row, so only saved changes show.
     */
    private static String calStatus(long personId) {
        return new HRBaseServiceHelper("hcsi_calperson").queryOne(personId).getString("calstatus");
    }

    private static String taskStatus(long taskId) {
        return new HRBaseServiceHelper("hcsi_sinsurtask").queryOne(taskId).getString("taskstatus");
    }

    @Test
    void auditAndUnauditTasksFromAPage() {
        View view = new View("hcsi_sinsurtask", null);
        String recordId = UUID.randomUUID().toString();
        // Task 802 is closed, so only task 801's persons 901 and 902 are audited; 802's person 903
        // keeps status 0.
        service.auditOrUnauditInSinsurTask(Arrays.asList(801L, 802L), view, SocialOperationEnum.OP_AUDIT, recordId);
        assertEquals("2", calStatus(901L));
        assertEquals("2", calStatus(902L));
        assertEquals("2", taskStatus(801L), "every person audited");
        assertEquals("0", calStatus(903L), "the closed task is skipped");
        // The page path opens the progress form and hands it the record id under which progress is
        // cached.
        assertEquals("hcsi_sinsurcalaudit", view.shownForms.get(0).getFormId());
        assertEquals(recordId, view.shownForms.get(0).getCustomParam("recordId"));
        // Progress is cached under SocialTaskAuditProgress_ plus the record id; status 2 with 2
        // successes marks the run finished for both persons.
        SocialTaskAuditProgressDTO progress = SITAppCache.get(recordId)
                .get("SocialTaskAuditProgress_" + recordId, SocialTaskAuditProgressDTO.class);
        assertEquals(2, progress.getStatus());
        assertEquals(2, progress.getSuccess());
        Map<?, ?> failFileNumbers = SITAppCache.get("openResultWindowsParam_1").get("failFileNumbers", Map.class);
        assertTrue(failFileNumbers.isEmpty());
        // With no failures the result is a single success notification instead of a result form.
        service.openResultWindows(view, new HashMap<>(), "donothing_audit", 2);
        assertEquals("success: 审核成功。", view.notifications.get(0));

        View unauditView = new View("hcsi_sinsurtask", null);
        // Unauditing 801 returns 901 to 0, while 902, already pushed, fails and stays 2; the task
        // status drops back to 0.
        service.auditOrUnauditInSinsurTask(Collections.singletonList(801L), unauditView, SocialOperationEnum.OP_UNAUDIT, "r2");
        assertEquals("0", calStatus(901L));
        assertEquals("2", calStatus(902L), "a pushed person stays audited");
        assertEquals("0", taskStatus(801L));
        Map<String, List<String>> failed = new HashMap<>();
        failed.put("T801", Collections.singletonList("F702"));
        service.openResultWindows(unauditView, failed, "donothing_unaudit", 2);
        FormShowParameter resultForm = unauditView.shownForms.get(1);
        // The total is the count passed in, 2; with one failed file that leaves 1 success and 1
        // failure.
        assertEquals("共2条档案，反审核成功1条，失败1条。", resultForm.getCustomParam("title"));
        // On the task page each message starts with the task number and file number joined by &.
        assertEquals(Collections.singletonList("T801&F702：反审核失败，只有计算状态为已审核且未推送算薪的社保明细才能反审核。"),
                resultForm.getCustomParam("messages"));
    }

    @Test
    void allTasksClosedGiveOneTip() {
        View view = new View("hcsi_sinsurtask", null);
        // With only closed tasks selected, one tip is shown and nothing is audited.
        service.auditOrUnauditInSinsurTask(Collections.singletonList(802L), view, SocialOperationEnum.OP_AUDIT, "r");
        assertEquals(Collections.singletonList("tip: 选中的所有社保任务均已关闭，不能进行审核操作。"), view.notifications);
        assertEquals("0", calStatus(903L));
    }

    @SuppressWarnings("unchecked")
    @Test
    void auditAndUnauditTasksThroughTheInterface() {
        // The repeated 801, the absent 9999 and 803 without persons each add one error, yet 801 is
        // still audited and success stays true.
        Map<String, Object> result = service.auditOrUnauditInSinsurTask(Arrays.asList(801L, 801L, 9999L, 803L), SocialOperationEnum.OP_AUDIT);
        assertEquals(Boolean.TRUE, result.get("success"));
        List<Map<String, Object>> errors = (List<Map<String, Object>>) result.get("data");
        assertEquals(3, errors.size(), "the repeat, the missing and the empty task");
        assertEquals("2", taskStatus(801L));
        // Acquiring the task lock right after the call shows the audit released it; releasing it
        // again leaves the lock free.
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "801", "x").isSuccess(), "the lock is released");
        MutexServiceHelper.release("hcsi_sinsurtask", "801", "x");

        result = service.auditOrUnauditInSinsurTask(Collections.singletonList(801L), SocialOperationEnum.OP_UNAUDIT);
        // A file-level failure, here pushed person 902, makes success false even though 901 was
        // unaudited.
        assertEquals(Boolean.FALSE, result.get("success"));
        errors = (List<Map<String, Object>>) result.get("data");
        // Each error carries code 2001, the task id and per-file messages with file numbers.
        assertEquals("2001", errors.get(0).get("code"));
        assertEquals(801L, errors.get(0).get("sinSurTaskId"));
        List<Map<String, String>> fileMessages = (List<Map<String, String>>) errors.get(0).get("sinSurFileMessage");
        assertEquals("F702", fileMessages.get(0).get("sinSurFileNumber"));
        assertEquals("0", calStatus(901L));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aTaskLockedByAnotherOperationIsRejected() {
        // Another operation holds task 801's lock, so the audit is rejected with a message naming
        // the task number, and no person changes.
        MutexServiceHelper.require("hcsi_sinsurtask", "801", "donothing_push");
        Map<String, Object> result = service.auditOrUnauditInSinsurTask(Collections.singletonList(801L), SocialOperationEnum.OP_AUDIT);
        List<Map<String, Object>> errors = (List<Map<String, Object>>) result.get("data");
        assertEquals("T801：社保任务正在执行其他操作，请稍后再试。", errors.get(0).get("message"));
        assertEquals("0", calStatus(901L));
    }

    @Test
    void aTaskStillCalculatingIsRejected() {
        DynamicObject record = new HRBaseServiceHelper("hcsi_sinsurgenrecord").generateEmptyDynamicObject();
        // A generation record of task 801 with genstatus 0 marks the task as still calculating, so
        // the page path shows a tip and audits nothing.
        record.set("sinsurtask", 801L);
        record.set("genstatus", "0");
        record.set("starttime", new java.util.Date());
        new HRBaseServiceHelper("hcsi_sinsurgenrecord").saveOne(record);
        View view = new View("hcsi_sinsurtask", null);
        service.auditOrUnauditInSinsurTask(Collections.singletonList(801L), view, SocialOperationEnum.OP_AUDIT, "r");
        assertEquals(Collections.singletonList("tip: 选中的所有社保任务正在计算中，不能进行审核操作。"), view.notifications);
    }

    @Test
    void auditAndUnauditSelectedPersons() {
        View view = new View("hcsi_calperson", null);
        // Only the selected person 901 is audited; 902 in the same task is untouched.
        service.auditOrUnauditBySelectedDetailIds(view, Collections.singletonList(801L), Collections.singletonList(901L), "donothing_audit");
        assertEquals("2", calStatus(901L));
        assertEquals("0", calStatus(902L), "a person not selected is left");
        assertEquals("success: 审核成功。", view.notifications.get(0));
        // On this second pass 901 is already 2 and fails while 902 passes, so a result form
        // replaces the notification.
        service.auditOrUnauditBySelectedDetailIds(view, Collections.singletonList(801L), Arrays.asList(901L, 902L), "donothing_audit");
        assertEquals("2", calStatus(902L));
        FormShowParameter resultForm = view.shownForms.get(0);
        assertEquals("共2条档案，审核成功1条，失败1条。", resultForm.getCustomParam("title"));
        assertEquals(Collections.singletonList("F701：审核失败，只有计算状态为已计算的社保明细才能审核。"),
                resultForm.getCustomParam("messages"), "on the person list the message names the file only");
    }

    @Test
    void closedTaskCheckLooksAtTheFirstTask() {
        View view = new View("hcsi_sinsurtask", null);
        // Only the first id is checked: with 802 first the result is true and a tip is shown, and
        // with 801 first it is false although 802 is closed.
        assertTrue(service.checkTaskIfShotDown(view, Arrays.asList(802L, 801L), "审核"));
        assertEquals("tip: 选中的社保任务已关闭，不能进行审核操作。", view.notifications.get(0));
        assertFalse(service.checkTaskIfShotDown(view, Arrays.asList(801L, 802L), "审核"));
        // An empty list gives false.
        assertFalse(service.checkTaskIfShotDown(view, new ArrayList<>(), "审核"));
    }

    @Test
    void auditNeedsCalculatedAndUnauditNeedsAuditedAndUnpushed() {
        HRBaseServiceHelper persons = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObject[] rows = persons.loadDynamicObjectArray(new Object[]{901L, 902L, 903L});
        // In memory 901 stays 0, 902 becomes 1 and 903 becomes 2. Only 901 is audited; 902 and 903
        // fail under tasks T801 and T802, both as file F702.
        rows[1].set("calstatus", "1");
        rows[2].set("calstatus", "2");
        Map<String, List<String>> failed = new HashMap<>();
        List<Long> success = new ArrayList<>();
        service.addAuditOrUnauditFailListAndSave("donothing_audit", rows, new DynamicObjectCollection(), failed, success);
        // The success list collects 711 for person 901, not the person id.
        assertEquals(Collections.singletonList(711L), success);
        assertEquals(Arrays.asList("F702"), failed.get("T801"));
        assertEquals(Arrays.asList("F702"), failed.get("T802"));

        rows = persons.loadDynamicObjectArray(new Object[]{901L, 902L});
        // 901 was saved as 2 by the audit above. 902 is set to 2 in memory only, but being pushed
        // it fails unaudit and is not saved, so its stored status stays 0.
        rows[1].set("calstatus", "2");
        failed.clear();
        success.clear();
        service.addAuditOrUnauditFailListAndSave("donothing_unaudit", rows, new DynamicObjectCollection(), failed, success);
        assertEquals("0", calStatus(901L));
        assertEquals(Collections.singletonList("F702"), failed.get("T801"), "a pushed person cannot be unaudited");
        assertEquals("0", calStatus(902L), "the failed person is not saved");
    }
}
