/*
 * Defines an upgrade job that walks every social insurance task, loads the ids of its calculation
 * persons and hands them to updateData in batches. It then disables the scheduled task so the job
 * does not run again. Implementations supply only updateData.
 */
package kd.sit.hcsi.business.task;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITListUtil;

/**
 * 按社保任务分批升级核定人员的升级任务
 */
public interface InsuranceCalPersonTask {
    /**
     * Batch size passed to SITListUtil.split for the updateData calls.
     */
    int SPLIT_SIZE = 1000;

    /**
     * 升级一批核定人员
     */
    void updateData(List<Long> subCalPersonIds, DynamicObject taskDy);

    /**
     * 逐个社保任务分批升级核定人员，完成后禁用升级任务
     */
    default void updateCalPerson(String scheduleTaskId) {
        // An empty filter array queries all tasks, selecting only the id.
        DynamicObject[] taskDys = HRBaseServiceHelper.create("hcsi_sinsurtask").query("id", new QFilter[0]);
        HRBaseServiceHelper calPersonHelper = HRBaseServiceHelper.create("hcsi_calperson");
        for (DynamicObject taskDy : taskDys) {
            QFilter filter = new QFilter("sinsurtask.id", "=", taskDy.getLong("id"));
            DynamicObjectCollection calPersonDys = calPersonHelper.queryOriginalCollection("id", filter.toArray());
            List<Long> calPersonIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).collect(Collectors.toList());
            for (List<Long> subCalPersonIds : SITListUtil.split(calPersonIds, SPLIT_SIZE)) {
                updateData(subCalPersonIds, taskDy);
            }
        }
        // Disabling happens only after every task has been processed; an exception from updateData
        // skips this step, so the job stays enabled.
        UpgradeTaskHelper.disableTask(scheduleTaskId);
    }
}
