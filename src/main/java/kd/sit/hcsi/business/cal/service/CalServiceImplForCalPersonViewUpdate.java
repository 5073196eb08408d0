/*
 * Recalculates calculation persons chosen on the person list, with calType "5". The caller sends
 * the task ids and, under "calTaskToFileMap", the insurance file ids (boid) of the chosen persons
 * per task. For each task the file versions valid on its period end date are read, the persons of
 * those files pass the licence check, and only their rows are reset and recalculated; persons of
 * other files in the task are left as they are.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 计算人员列表重新计算选中人员
 */
public class CalServiceImplForCalPersonViewUpdate extends AbsCalService {

    private Set<Long> taskIds;

    /**
     * @param pageId       pageId
     * @param taskIds      选中人员所属的任务id
     * @param extendParams calTaskToFileMap：任务id对应选中人员的档案boid
     * @param opKey        操作标识
     */
    public CalServiceImplForCalPersonViewUpdate(String pageId, Set<Long> taskIds, Map<String, Object> extendParams, String opKey) {
        super(pageId, new HashSet<>(0), new HashSet<>(0), extendParams);
        this.calType = "5";
        this.opKey = opKey;
        this.taskIds = taskIds;
    }

    /**
     * Builds the period/company task table and, per task, the file versions of the chosen files.
     * A failed licence check empties the table and returns every task id for lock release;
     * otherwise closed tasks are dropped by filterCallingTask, whose set is returned.
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(new QFilter("id", "in", this.taskIds).toArray());
        Map<Long, Set<Long>> calTaskToFileMap = (Map<Long, Set<Long>>) this.extendParams.getOrDefault("calTaskToFileMap", Collections.emptyMap());
        List<DynamicObject> currentFileList = new ArrayList<>(16);
        for (DynamicObject taskDy : taskDys) {
            long taskId = taskDy.getLong("id");
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskDyTable.get(periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdAndCompanyIdTaskDyTable.put(periodDy.getLong("id"), insuredCompanyDy.getLong("id"), taskList);
            }
            taskList.add(taskDy);
            periodIdAndInfoMap.put(periodDy.getLong("id"), periodDy);
            insuredCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), insuredCompanyDy);
            // 选中人员的档案在期间结束日有效的版本
            Set<Long> fileBoIds = calTaskToFileMap.getOrDefault(taskId, Collections.emptySet());
            List<DynamicObject> hisFileList = new ArrayList<>(fileBoIds.size());
            if (!fileBoIds.isEmpty()) {
                Date periodEndDate = SocialInsuranceCalHelper.getDayDate(periodDy.getDate("enddate"));
                currentFileList.addAll(Arrays.asList(SocialInsuranceCalHelper.getCurrentFilesBy(fileBoIds, periodEndDate, hisFileList)));
            }
            taskIdAndRefHisFileMap.put(taskId, hisFileList);
        }
        // 许可校验
        Map<String, Object> certResult = new HashMap<>(4);
        if (SocialInsuranceCalHelper.checkCertInvalidForView(currentFileList.toArray(new DynamicObject[0]), certResult)) {
            SocialInsuranceCalFilterHelper.checkCertValid(this.periodIdAndCompanyIdTaskDyTable, certResult, this.apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
            this.periodIdAndCompanyIdTaskDyTable.clear();
            return new HashSet<>(this.taskIds);
        }
        return SocialInsuranceCalFilterHelper.filterCallingTask(this.periodIdAndCompanyIdTaskDyTable, this.apiResult);
    }

    /**
     * Resets only the persons of the chosen files, whatever their status. With no valid file the
     * task and its records stay as they were and no details are returned.
     */
    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        if (hisFileList == null || hisFileList.isEmpty()) {
            return Collections.emptyMap();
        }
        return SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport(taskDy, reportId, hisFileList);
    }
}
