/*
 * Runs SocialInsuranceUpdateCalCheckThread synchronously over existing tasks. It then checks the
 * counters in the uuid-keyed app cache, the launch messages, stored persons, generation records
 * and task locks. Each test takes a task's update lock first, as a caller would, and afterwards
 * checks that the lock can be taken again. That shows the thread releases the locks it was handed,
 * including when a check throws.
 */
package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;

/**
 * D2: updating and recalculating existing tasks through the update thread.
 */
class SocialInsuranceUpdateCalCheckThreadTest {
    private String uuid;
    private IHRAppCache appCache;

    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
        uuid = UUID.randomUUID().toString();
        appCache = HRAppCache.get("socialCalParam_" + uuid);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
    }

    /**
     * Launch messages sit under their own cache prefix with the same uuid suffix as the counters.
     */
    private List<?> messages() {
        return SITAppCache.get("sinSurCalLaunchMsg_" + uuid).get("launchMsgList", List.class);
    }

    @Test
    void closedTaskIsReportedAndATaskWithoutFilesOnlyLosesItsUnauditedPersons() {
        // Only 805 is locked beforehand; the last assertion shows the thread frees that lock once
        // the task is done.
        MutexServiceHelper.require("hcsi_sinsurtask", "805", "donothing_updatecal");
        new SocialInsuranceUpdateCalCheckThread(uuid, Arrays.asList(802L, 805L), RequestContext.get()).run();
        // Closed task 802 is reported by number and counted as failed, while 805 counts as a
        // success.
        assertEquals(Arrays.asList("T802：社保任务计算状态为已关闭，无法更新人员并计算，请撤销关闭后重新操作。"), messages());
        assertEquals(1, (int) appCache.get("successTaskCount", Integer.class));
        assertEquals(1, (int) appCache.get("failTaskCount", Integer.class));
        assertEquals("4", appCache.get("calType", String.class));
        HRBaseServiceHelper persons = new HRBaseServiceHelper("hcsi_calperson");
        // Task 805's payer has no files, so nothing is recalculated. Its unaudited person is
        // deleted, its record ends with genstatus "1" and payer 20, and its person count drops to
        // 0.
        assertEquals(0, persons.count("id", new QFilter("sinsurtask", "=", 805L).toArray()), "the unaudited person is removed");
        assertEquals(1, persons.count("id", new QFilter("sinsurtask", "=", 802L).toArray()), "the closed task is untouched");
        DynamicObject record = new HRBaseServiceHelper("hcsi_sinsurgenrecord")
                .queryOne("id", new QFilter("sinsurtask", "=", 805L).toArray());
        assertEquals("1", record.getString("genstatus"), "nothing left to calculate, so the record is finished");
        assertEquals(20L, record.getLong("welfarepayer"), "the record carries the task's payer");
        assertEquals(0, new HRBaseServiceHelper("hcsi_sinsurtask").queryOne(805L).getInt("personcount"));
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "805", "donothing_updatecal").isSuccess(),
                "the task's lock is released");
    }

    @Test
    void aFailingCheckReleasesTheBatchLocks() {
        HRBaseServiceHelper files = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Moving file version 712 to payer 20 makes the check throw a RuntimeException, and the
        // lock on 805 must still be freed.
        DynamicObject version = files.queryOne(712L);
        version.set("welfarepayer", 20L);
        files.updateOne(version);
        MutexServiceHelper.require("hcsi_sinsurtask", "805", "donothing_updatecal");
        assertThrows(RuntimeException.class,
                () -> new SocialInsuranceUpdateCalCheckThread(uuid, Arrays.asList(805L), RequestContext.get()).run());
        assertTrue(MutexServiceHelper.require("hcsi_sinsurtask", "805", "donothing_updatecal").isSuccess());
    }

    @Test
    void taskWithFilesStopsAtTheLicenceCheck() {
        // Task 801 has files, so the run gets as far as the licence check and sets
        // isCheckCertFail. It stops before writing successTaskCount or touching the task's two
        // persons.
        new SocialInsuranceUpdateCalCheckThread(uuid, Arrays.asList(801L), RequestContext.get()).run();
        assertTrue(appCache.get("isCheckCertFail", Boolean.class));
        assertNull(appCache.get("successTaskCount", Integer.class));
        assertEquals(2, new HRBaseServiceHelper("hcsi_calperson")
                .count("id", new QFilter("sinsurtask", "=", 801L).toArray()), "no person is touched");
    }
}
