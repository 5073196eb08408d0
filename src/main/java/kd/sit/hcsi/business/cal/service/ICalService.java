/*
 * The steps of one social insurance calculation run. AbsCalService fixes their order in
 * updatePersonAndCal: checkDataForBase, checkDataForCal, packageData, then pushData; each
 * implementation fills in how tasks and files are found for its calculation type.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 计算服务接口
 */
public interface ICalService {

    /**
     * 更新人员并计算：依次执行各步骤，返回累积的结果
     */
    ApiResult updatePersonAndCal();

    /**
     * 校验期间、参保单位等基础数据，填充任务表
     *
     * @return 需要释放锁的任务id
     */
    Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap);

    /**
     * 查找每个任务的档案和计算前配置
     */
    void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap,
                         Map<Long, List<DynamicObject>> taskIdAndHisFileListMap,
                         Set<Long> needReleaseLockTaskIds,
                         Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap);

    /**
     * 按任务分批写入缓存
     */
    void packageData(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap,
                     Map<Long, List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds,
                     Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap,
                     Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap);

    /**
     * 发布批次消息并释放锁
     */
    void pushData(Set<Long> needReleaseLockTaskIds, Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap);

    /**
     * 清理上一次运行留下的任务表和计数
     */
    void clearCache();

    ApiResult getApiResult();
}
