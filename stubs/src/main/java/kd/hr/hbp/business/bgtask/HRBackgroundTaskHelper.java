// Stand-in of the HR base layer's background task helper: a task (floating ball) gets an id; no host shows it.
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.UUID;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String appKey, String name, boolean showFloatingBall, String pageId, Map<String, Object> params) {
        return UUID.randomUUID().toString();
    }
}
