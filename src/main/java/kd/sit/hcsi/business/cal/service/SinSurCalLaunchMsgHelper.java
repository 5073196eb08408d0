/*
 * Collects the messages of one launch or update run under its run id (cacheUUID), so the launching
 * page can list every payer or task that could not be calculated. The messages are kept as one
 * list in the app cache named after the run id.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 发起计算提示信息
 */
public class SinSurCalLaunchMsgHelper {
    public static final String MSG_KEY = "launchMsgList";

    /**
     * Appends msg to the run's message list; a null message is ignored.
     */
    public void addMessage(String cacheUUID, String msg) {
        if (msg == null) {
            return;
        }
        ISITAppCache appCache = SITAppCache.get(getRegion(cacheUUID));
        List<String> messages = appCache.get(MSG_KEY, List.class);
        List<String> newMessages = messages == null ? new ArrayList<>(1) : new ArrayList<>(messages);
        newMessages.add(msg);
        appCache.put(MSG_KEY, newMessages);
    }

    private static String getRegion(String cacheUUID) {
        return "sinSurCalLaunchMsg_" + cacheUUID;
    }
}
