/*
 * Remote-call calculation reset, with calType "3". It runs the base checks without the certificate
 * step, drops tasks that are already being calculated, and takes a mutex for each remaining task.
 * When updating a task, it limits the recalculated people to the files the remote call supplied.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 通过接口调用，进行计算重置的实现类
 *
 * */
public class CalServiceImplForRpcUpdate extends AbsCalServiceForRpc {

    public CalServiceImplForRpcUpdate(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
        this.calType = "3";
        this.opKey = "donothing_updatecal";
    }

    /**
     * 检查各基础数据是否有效，校验的基础数据不包括EL计算任务数据
     *
     * @param periodIdAndInfoMap        台帐期间Id与数据包的Map
     * @param insuredCompanyIdAndInfoMap 参保单位Id与数据包的Map
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        // The parent's return value is ignored; this method always returns an empty set.
        super.checkDataForBase(periodIdAndInfoMap, insuredCompanyIdAndInfoMap);
        // Runs after the parent has filled the task table, and removes cells whose tasks are
        // already being calculated.
        SocialInsuranceCalFilterHelper.filterCallingTask(this.periodIdAndCompanyIdTaskDyTable, this.apiResult);
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while(iterator.hasNext()){
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            boolean hasLockedTask = false;
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskCell.getValue();
            // Cells with no tasks stay in the table untouched and take no lock.
            if(CollectionUtils.isEmpty(taskList)){
                continue;
            }
            Iterator<DynamicObject> taskIterator = taskList.iterator();
            while(taskIterator.hasNext()){
                long taskId = taskIterator.next().getLong("id");
                // addMutexLock is called for every task in the cell even after one has returned
                // false, so each task gets its own lock attempt; a task whose lock was refused
                // (true) is removed from the cell.
                boolean isInvalid = SocialInsuranceCalFilterHelper.addMutexLock(periodIdAndCompanyIdTaskCell.getRowKey(), periodIdAndCompanyIdTaskCell.getColumnKey(), taskId, opKey, apiResult);

                if (!isInvalid) {
                    hasLockedTask = true;
                } else {
                    taskIterator.remove();
                }
            }
            // A cell is kept only if at least one of its tasks got false from addMutexLock, and
            // then holds only those tasks; if every task returned true, the cell is removed from
            // the task table.
            if(!hasLockedTask){
                iterator.remove();
            }
        }
        return new HashSet<>(16);
    }

    @Override
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        QFilter extQFilter = null;
        // The extra filter limits people to the boids of the history files, and only when the
        // remote call supplied files and history files exist. Otherwise a null filter is passed,
        // and updateTaskReportAndCalPerson gets no extra restriction.
        if(!getSinsurFileFromRpc().isEmpty() && hisFileList != null){
            Set<Long> specifiedFileBoIds = hisFileList.stream().map(fileDy -> fileDy.getLong("boid")).collect(Collectors.toSet());
            extQFilter = new QFilter("sinsurfilev.boid", "in", specifiedFileBoIds);
        }
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, reportId, hisFileList, extQFilter);
    }

}
