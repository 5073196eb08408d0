/*
 * Turns off a scheduled task by id so that an upgrade job runs only once.
 */
package kd.sit.hcsi.business.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 升级任务工具类
 */
public class UpgradeTaskHelper {
    private static final Log logger = LogFactory.getLog(UpgradeTaskHelper.class);

    /**
     * 禁用调度任务，升级任务只执行一次
     */
    public static void disableTask(String taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_task");
        DynamicObject taskDy = helper.queryOne("id,enable", taskId);
        // A missing task is logged as an error and returns without throwing.
        if (taskDy == null) {
            logger.error("UpgradeTaskHelper.disableTask: task {} not found.", taskId);
            return;
        }
        // Only the enable flag changes; updateOne writes the loaded record back.
        taskDy.set("enable", Boolean.FALSE);
        helper.updateOne(taskDy);
    }
}
