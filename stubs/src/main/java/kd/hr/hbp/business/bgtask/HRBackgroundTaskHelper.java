// Stand-in of the HR base layer's background task helper: a task (floating ball) is recorded in the host's state.
package kd.hr.hbp.business.bgtask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import standin.HostState;

public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public String createBaskgroundTask(String appKey, String name, boolean showFloatingBall, String pageId, Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        Map<String, Object> task = new LinkedHashMap<>(params);
        task.put("name", name);
        task.put("pageId", pageId);
        HostState.BACKGROUND_TASKS.put(taskId, task);
        return taskId;
    }
}
