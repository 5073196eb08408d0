/*
 * Recalculates tasks named directly by id through a remote call, with calType "6". Because the
 * constructor passes empty period and company sets, checkDataForBase builds the period and company
 * maps itself from the loaded tasks. It reports ids that do not exist, locks each task, and puts a
 * task into the shared table only if no calculation is already running for it. updateTaskAndReport
 * then narrows the recalculated people by the files supplied for that task.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 通过接口，显处计算重置指定计算任务的实现类
 */
public class CalServiceImplForRpcUpdateTaskAndCal extends AbsCalServiceForRpc {
    private static final Log log = LogFactory.getLog(CalServiceImplForRpcUpdateTaskAndCal.class);
    private Set<Long> taskIds;

    public CalServiceImplForRpcUpdateTaskAndCal(String pageId, Set<Long> taskIds, Map<String, Object> extendParams) {
        // The period and company sets start empty; checkDataForBase fills the info maps instead.
        super(pageId, new HashSet<>(0), new HashSet<>(0), extendParams);
        this.calType = "6";
        // The caller's set is stored without copying, so checkDataForBase later changes that same
        // set.
        this.taskIds = taskIds;
    }

    /**
     * 检查各基础数据是否有效，轻量化查询
     *
     * @param periodIdAndInfoMap        台帐期间Id与数据包的Map
     * @param insuredCompanyIdAndInfoMap 参保单位Id与数据包的Map
     * @return 根据参保单位，返回需去掉的台帐ids（便于删除对应的导出表），为空最好。
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // 计算任务根据任务Id查询出EL任务
        QFilter filter = new QFilter("id", "in", this.taskIds);
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(filter.toArray());

        // A null load result is treated as no tasks, so every requested id is then reported as
        // missing.
        if (taskDys == null) {
            taskDys = new DynamicObject[0];
        }
        // 根据taskDy构建任务与对应档案map
        Map<Long, DynamicObject> taskInfo = Arrays.stream(taskDys).collect(Collectors.toMap(taskDy -> taskDy.getLong("id"), taskDy -> taskDy, (oldVal, newVal) -> oldVal));
        // After removing the found ids, only requested ids with no task remain; each gets a
        // task-id error in apiResult.
        this.taskIds.removeAll(taskInfo.keySet());
        for(Long taskId : this.taskIds){
            // 生成任务Id错误
            SocialInsuranceCalFilterHelper.setApiResultForTask(apiResult, CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrInfo(),
                    CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY, "error", null, null, taskId);
        }
        // taskIds is then replaced by the ids that were found. For example, a request of {1, 2, 3}
        // where only 1 and 3 exist reports an error for 2 and leaves taskIds as {1, 3}.
        this.taskIds = new HashSet<>(taskInfo.keySet());

        for (DynamicObject taskDy : taskDys) {
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            long taskId = taskDy.getLong("id");
            long periodId = periodDy.getLong("id");
            long companyId = insuredCompanyDy.getLong("id");
            // 1.判断计算任务正在被EL加锁，返回提示
            boolean isInvalid = SocialInsuranceCalFilterHelper.addMutexLock(periodId, companyId, taskId, this.opKey, this.apiResult);
            // Only a false result from addMutexLock lets the task go on; on true the task is
            // skipped and no release is done here.
            if(!isInvalid){
                // 2.判断期间和参保单位是否已生成了计算组 不能重复调用计算
                Table<Long, Long, List<DynamicObject>> tmpPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
                tmpPeriodIdAndCompanyIdTaskDyTable.put(periodId, companyId, Lists.newArrayList(taskDy));
                // 如果存在,则生成提示信息,释放锁
                if (!SocialInsuranceCalFilterHelper.filterCallingTask(tmpPeriodIdAndCompanyIdTaskDyTable, this.apiResult).isEmpty()) {
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), opKey);
                } else {
                    // 3.构造计算map
                    List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskDyTable.get(periodId, companyId);
                    if (taskDyList == null) {
                        taskDyList = Lists.newArrayList(taskDy);
                        periodIdAndCompanyIdTaskDyTable.put(periodId, companyId, taskDyList);
                    } else {
                        taskDyList.add(taskDy);
                    }
                    periodIdAndInfoMap.put(periodId, taskDy.getDynamicObject("sinsurperiod"));
                    insuredCompanyIdAndInfoMap.put(companyId, taskDy.getDynamicObject("welfarepayer"));
                }
            }
        }
        // Always returns an empty set; problems are reported only through apiResult.
        return new HashSet<>(16);
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        QFilter extQFilter = null;
        // The file restriction is looked up for this task's id, so every task is limited to its
        // own supplied files; it applies only when files were supplied and history files exist.
        if(!getSinsurFileFromRpcByTask(taskDy.getLong("id")).isEmpty() && hisFileList != null){
            Set<Long> specifiedFileBoIds = hisFileList.stream().map(fileDy -> fileDy.getLong("boid")).collect(Collectors.toSet());
            extQFilter = new QFilter("sinsurfilev.boid", "in", specifiedFileBoIds);
        }
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, reportId, hisFileList, extQFilter);
    }
}
