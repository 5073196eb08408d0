/*
 * Runs SocialInsuranceCalCheckThread synchronously for period 100 and one payer, then reads the
 * outcome from two app caches keyed by the run's uuid: one for counters and one for launch
 * messages. Payer 20 has no files, so it fails with a message and is counted. Payer 10 has files,
 * so it gets as far as the licence check and stops there. Neither test creates a task.
 */
package kd.sit.hcsi.business.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;
import standin.Store;

/**
 * D1: the launch thread for a period and payers, as the launch page starts it.
 */
class SocialInsuranceCalCheckThreadTest {
    private String uuid;
    private IHRAppCache appCache;

    /**
     * Reseeding before each test resets the stored rows. The counters start at zero because the
     * thread adds to the values it finds in the cache it shares with the caller.
     */
    @BeforeEach
    void boot() {
        Host.boot("seeds/cal.json");
        uuid = UUID.randomUUID().toString();
        appCache = HRAppCache.get("socialCalParam_" + uuid);
        appCache.put("successCount", 0);
        appCache.put("failCount", 0);
    }

    @Test
    void payerWithoutFilesGivesTheNoFileMessageAndCounts() {
        new SocialInsuranceCalCheckThread(uuid, 100L, Collections.singleton(20L), Collections.singleton(301L),
                RequestContext.get()).run();
        // Messages shown to the user are published under a different cache prefix from the
        // counters, with the same uuid suffix.
        List<?> messages = SITAppCache.get("sinSurCalLaunchMsg_" + uuid).get("launchMsgList", List.class);
        assertEquals(Collections.singletonList("参保单位乙公司在期间2024年1月内不存在社保档案，发起计算失败，请检查数据后重新发起。"), messages);
        assertEquals(1, (int) appCache.get("failCount", Integer.class));
        assertEquals(0, (int) appCache.get("successCount", Integer.class));
        assertEquals(1, (int) appCache.get("totalTaskCount", Integer.class));
        assertEquals(1, (int) appCache.get("failTaskCount", Integer.class));
        assertEquals("2", appCache.get("calType", String.class));
        // The seed holds four tasks, so a count that stays at four shows the failed launch wrote
        // nothing.
        assertEquals(4, Store.loadAll("hcsi_sinsurtask").size(), "no task is created");
    }

    @Test
    void payerWithFilesStopsAtTheLicenceCheck() {
        new SocialInsuranceCalCheckThread(uuid, 100L, Collections.singleton(10L), Collections.singleton(301L),
                RequestContext.get()).run();
        assertTrue(appCache.get("isCheckCertFail", Boolean.class));
        Map<?, ?> resultMap = appCache.get("resultMap", Map.class);
        assertEquals("error", resultMap.get("infotype"));
        assertEquals("1", resultMap.get("showMessageType"));
        assertTrue(((List<?>) resultMap.get("messageList")).get(0).toString().startsWith("许可校验不通过"));
        // The total count is written only after the checks pass, so a null total separates an
        // early stop at the licence check from a finished run that failed.
        assertNull(appCache.get("totalTaskCount", Integer.class), "the run ends before the totals");
        assertEquals(4, Store.loadAll("hcsi_sinsurtask").size(), "no task is created");
    }
}
