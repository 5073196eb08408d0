/*
 * Validates the inputs of a social insurance calculation request and records every problem as an
 * entry in the ApiResult. The filter methods narrow caller-owned collections in place. Period and
 * company ids are checked against the database, the records found go into maps keyed by id, and
 * welfare types are trimmed the same way. filterPeriodAndCompanyForTask then fills a (period id,
 * company id) table with task objects, either by creating tasks inside one transaction or by
 * loading existing ones, and filterCallingTask drops closed tasks from that table. Every error
 * path ends in the private setApiResult, which marks the result failed and appends one detail
 * object to data.errInfo, so errors from successive calls on the same ApiResult accumulate.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 	元数据对象的筛选工具类
 */
public class SocialInsuranceCalFilterHelper {
    private static final Log log = LogFactory.getLog(AbsCalService.class);
    /**
     * Entity helpers shared by all callers. The class keeps no other state, so its methods
     * communicate only through the collections, tables and ApiResult passed in.
     */
    private static final HRBaseServiceHelper PERIOD_HELPER = new HRBaseServiceHelper("sitbs_sinsurperiod");
    private static final HRBaseServiceHelper INSURED_COMPANY_HELPER = new HRBaseServiceHelper("sitbs_welfarepayer");
    private static final HRBaseServiceHelper INSURED_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");

    /**
     * Private because the class is used only through its static methods.
     */
    private SocialInsuranceCalFilterHelper() {}

    /**
     * Shorthand for the overload below with no file ids. The entry gets a taskId key only when
     * taskId is non-null.
     */
    public static void setApiResultForTask(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel, Long periodId, Long insuredCompanyId, Long taskId) {
        setApiResultForTask(apiResult, errMsg, calApiResultErrInfoEnum, errorLevel, periodId, insuredCompanyId, taskId, null);
    }

    public static void setApiResultForTask(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel, Long periodId, Long insuredCompanyId, Long taskId, Collection<Long> sinSurFileIds) {
        JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(), errMsg, errorLevel, periodId, insuredCompanyId);
        // Optional keys are added to the base entry. taskId is added when given. sinSurFileIds is
        // copied into a new list only when it holds at least one id, so an empty collection leaves
        // the key out.
        if (taskId != null) {
            detailInfo.put("taskId", taskId);
        }
        if (sinSurFileIds != null && !sinSurFileIds.isEmpty()) {
            detailInfo.put("sinSurFileIds", new ArrayList<>(sinSurFileIds));
        }
        setApiResult(apiResult, detailInfo);
    }

    /**
     * 	设置apiResult详细异常信息
     * @param apiResult
     * @param errMsg 错误消息组合
     * @param calApiResultErrInfoEnum
     * @param errorLevel
     * @param periodId
     * @param insuredCompanyId
     */
    public static void setApiResult(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel, Long periodId, Long insuredCompanyId) {
        // Appends one entry with errorCode, a one-element errorMsgs list, errorLevel, periodId and
        // companyId. No task or file key is added.
        JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(), errMsg, errorLevel, periodId, insuredCompanyId);
        setApiResult(apiResult, detailInfo);
    }

    public static void setApiResult(ApiResult apiResult, String errMsg, CalApiResultErrInfoEnum calApiResultErrInfoEnum, String errorLevel, Long periodId, Long insuredCompanyId, Long sinSurFileId) {
        // Same as the six-argument overload, except the entry also carries a sinSurFileId key.
        JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(),
                errMsg, errorLevel, periodId, insuredCompanyId,sinSurFileId);
        setApiResult(apiResult, detailInfo);
    }

    /**
     * 	获取整合后最终异常详细信息
     * @param errorCode 异常标识码
     * @param errorMsg 异常提示信息
     * @param errorLevel 异常信息等级
     * @param periodId 社保期间
     * @param companyId 参保单位
     * @return 详细异常信息
     */
    public static JSONObject getDetailErrorInfo(String errorCode, String errorMsg, String errorLevel, Long periodId, Long companyId) {
        // Wraps the single message in a one-element list so that errorMsgs is stored as a list in
        // every entry, matching the multi-message form.
        return getDetailErrorInfo(errorCode, Collections.singletonList(errorMsg), errorLevel, periodId, companyId);
    }

    /**
     * 	获取整合后最终异常详细信息
     * @param errorCode 异常标识码
     * @param errorMsg 异常提示信息
     * @param errorLevel 异常信息等级
     * @param periodId 社保期间
     * @param companyId 参保单位
     * @return 详细异常信息
     */
    public static JSONObject getDetailErrorInfo(String errorCode, String errorMsg, String errorLevel, Long periodId, Long companyId, Long sinSurFileId) {
        // Single-message form of the file-aware builder. The message is wrapped the same way as
        // above.
        return getDetailErrorInfo(errorCode, Collections.singletonList(errorMsg), errorLevel, periodId, companyId, sinSurFileId);
    }

    /**
     * 	获取整合后最终异常详细信息
     * @param errorCode 异常标识码
     * @param errorMsgs 异常提示信息
     * @param errorLevel 异常信息等级
     * @param periodId 社保期间
     * @param companyId 参保单位
     * @return 详细异常信息
     */
    public static JSONObject getDetailErrorInfo(String errorCode, List<String> errorMsgs, String errorLevel, Long periodId, Long companyId) {
        // A fresh object is created per call. errorMsgs is put as given, so entries built from the
        // same list share that list.
        JSONObject detailInfo = new JSONObject();
        detailInfo.put("errorCode", errorCode);
        detailInfo.put("errorMsgs", errorMsgs);
        detailInfo.put("errorLevel", errorLevel);
        detailInfo.put("periodId", periodId);
        detailInfo.put("companyId", companyId);
        return detailInfo;
    }

    public static JSONObject getDetailErrorInfo(String errorCode, List<String> errorMsgs, String errorLevel, Long periodId, Long companyId, Long sinSurFileId) {
        JSONObject detailInfo = getDetailErrorInfo(errorCode, errorMsgs, errorLevel, periodId, companyId);
        // The put runs even when sinSurFileId is null, so the key is always written by this
        // overload.
        detailInfo.put("sinSurFileId", sinSurFileId);
        return detailInfo;
    }

    /**
     * 	整合异常信息
     * @param apiResult 官方接口返回数据传输对象
     * @param detailInfo 详细异常信息
     */
    private static void setApiResult(ApiResult apiResult, JSONObject detailInfo) {
        // Every call marks the whole result failed, with errorCode fail and an empty message, even
        // when the entry's level is tips. One appended entry of any level therefore makes success
        // false.
        apiResult.setSuccess(false);
        apiResult.setMessage("");
        apiResult.setErrorCode("fail");
        // Expects data to be null or a JSONObject. An existing errInfo array is reused, so entries
        // from earlier calls stay ahead of this one.
        JSONObject data = (JSONObject)apiResult.getData();
        if (data == null) {
            data = new JSONObject();
        }
        // Set back on the result so that a newly created data object becomes visible to the
        // caller.
        apiResult.setData(data);
        JSONArray errInfo = data.getJSONArray("errInfo");
        if (errInfo == null) {
            errInfo = new JSONArray(10);
        }
        // Appending and then putting the array again keeps the same array when it already existed,
        // and installs the new one when it did not.
        errInfo.add(detailInfo);
        data.put("errInfo", errInfo);
    }

    /**
     * 	取出有效社保期间的数据
     * @param periodIds 待过滤社保期间数据
     * @param periodIdAndInfoMap 有效的社保期间数据
     * @param apiResult 官方接口返回数据传输对象
     */
    public static void filterValidPeriods(String calType, Collection<Long> periodIds, Map<Long, DynamicObject> periodIdAndInfoMap, ApiResult apiResult) {
        // With no ids there is nothing to check, so the map, the ids and the result are left
        // untouched.
        if (CollectionUtils.isEmpty(periodIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        // 计算类型不为3时，仅保留已审核且可用的数据
        filterEnableAndAuditedData(calType, filter);
        // Only periods with periodtype 1010 count as valid, whatever the calculation type.
        filter.and("periodtype", "=", 1010L);
        DynamicObject[] periodDys = PERIOD_HELPER.loadDynamicObjectArray(filter.toArray());
        // Found periods are added to the caller's map, which is the output. Ids already in the map
        // before the call also count as valid below.
        Arrays.stream(periodDys).forEach(periodDy -> periodIdAndInfoMap.put(periodDy.getLong("id"), periodDy));
        // Invalid ids are the requested ones missing from the map. For periodIds {1, 2, 3} and a
        // query returning 1 and 3, the set is {2}, and periodIds shrinks in place to {1, 3}, so it
        // must support removeAll.
        Set<Long> invalidPeriodIdSet = new HashSet<>(periodIds.size());
        invalidPeriodIdSet.addAll(periodIds);
        invalidPeriodIdSet.removeAll(periodIdAndInfoMap.keySet());
        periodIds.removeAll(invalidPeriodIdSet);
        // 计算类型为2时无需返回异常信息
        if (!"2".equals(calType) && !invalidPeriodIdSet.isEmpty()) {
            // Each invalid id gets its own PERIOD_ID_INVALID entry, with companyId left null.
            invalidPeriodIdSet.forEach(periodId -> {
                JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrCode(),
                        CalApiResultErrInfoEnum.PERIOD_ID_INVALID.getErrInfo(), "error", periodId, null);
                setApiResult(apiResult, detailInfo);
            });
        }
    }

    /**
     * Calculation type 3 skips the enable and audit conditions, so disabled or unaudited records
     * pass. Every other type, including null, adds enable = 1 and status = C to the caller's
     * filter in place.
     */
    private static void filterEnableAndAuditedData(String calType, QFilter filter) {
        if (!"3".equals(calType)) {
            filter.and("enable", "=", "1");
            filter.and("status", "=", "C");
        }
    }

    /**
     * 	取出所有有效参保单位数据
     * @param insureCompanyIds 待过滤参保单位数据
     * @param insureCompanyIdAndInfoMap 有效的参保单位数据
     * @param apiResult 官方接口返回数据传输对象
     */
    public static void filterValidInsuredCompanies(String calType, Collection<Long> insureCompanyIds, Map<Long, DynamicObject> insureCompanyIdAndInfoMap, ApiResult apiResult) {
        // Mirrors filterValidPeriods for welfare payers, but with no periodtype condition. Each
        // invalid id becomes a COMPANY_ID_ERROR entry with periodId null.
        if (CollectionUtils.isEmpty(insureCompanyIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", insureCompanyIds);
        // 计算类型不为3时，仅保留已审核且可用的数据
        filterEnableAndAuditedData(calType, filter);
        DynamicObject[] insuredCompanyDys = INSURED_COMPANY_HELPER.loadDynamicObjectArray(filter.toArray());
        Arrays.stream(insuredCompanyDys).forEach(insuredCompanyDy -> insureCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), insuredCompanyDy));
        Set<Long> invalidCompanyIdSet = new HashSet<>(insureCompanyIds.size());
        invalidCompanyIdSet.addAll(insureCompanyIds);
        invalidCompanyIdSet.removeAll(insureCompanyIdAndInfoMap.keySet());
        // The caller's collection is trimmed in place, so later steps loop only over companies the
        // query found.
        insureCompanyIds.removeAll(invalidCompanyIdSet);
        // 计算类型为2时无需返回异常信息
        if (!"2".equals(calType) && !invalidCompanyIdSet.isEmpty()) {
            invalidCompanyIdSet.forEach(insureCompanyId -> {
                JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrCode(),
                        CalApiResultErrInfoEnum.COMPANY_ID_ERROR.getErrInfo(), "error", null, insureCompanyId);
                setApiResult(apiResult, detailInfo);
            });
        }
    }

    /**
     * 	取出有效福利类别元数据
     *
     * @param extendParams 前端传递的扩展参数
     * @param periodIds 计算的有效社保期间
     * @param insureCompanyIds 计算的有效参保单位
     * @param apiResult 官方接口返回数据传输对象
     */
    public static void filterValidWelfareTypes(String calType, Map<String, Object> extendParams,
                                               Collection<Long> periodIds, Collection<Long> insureCompanyIds, ApiResult apiResult) {
        // The welfaretype value must be a Set or absent. It is read, and later changed, directly
        // inside extendParams.
        Set<Long> welfareTypeIdSet = (Set<Long>)extendParams.get("welfaretype");
        if (!CollectionUtils.isEmpty(welfareTypeIdSet)) {
            QFilter filter = new QFilter("id", "in", welfareTypeIdSet);
            // 计算类型不为3时，仅保留已审核且可用的数据
            filterEnableAndAuditedData(calType, filter);
            HRBaseServiceHelper welfareTypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
            DynamicObjectCollection welfareTypes = welfareTypeHelper.queryOriginalCollection("id", filter.toArray());
            Set<Long> existWelfareTypeIdSet= welfareTypes.stream().map(welfareType -> welfareType.getLong("id")).collect(Collectors.toSet());
            // The caller's set is cleared and refilled with only the ids the query returned. Ids
            // that are missing, or disabled or unaudited when calType is not 3, disappear from
            // extendParams itself.
            welfareTypeIdSet.clear();
            welfareTypeIdSet.addAll(existWelfareTypeIdSet);
        }
        // An empty set, including one emptied by the query, is reported once per period and
        // company pair. For example, 2 periods and 3 companies give 6 WELFARE_TYPE_INVALID
        // entries. The id collections are not trimmed.
        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
            for (Long periodId : periodIds) {
                for (Long insureCompanyId : insureCompanyIds) {
                    JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrCode(),
                            CalApiResultErrInfoEnum.WELFARE_TYPE_INVALID.getErrInfo(), "error", periodId, insureCompanyId);
                    setApiResult(apiResult, detailInfo);
                }
            }
        }
    }

    /**
     * 	取出期间和参保单位下的任务实体
     * @param periodIdAndInfoMap 期间
     * @param insureCompanyIdAndInfoMap 参保单位
     * @param periodIdAndCompanyIdTable 期间、参保单位和任务对象的三维表格
     * @param periodIdAndCompanyIdToHisFileMap 期间、参保单位和档案对象集合的三维表格（计算主体为数据文件时需要）
     * @param calType 计算类型
     * @param apiResult 官方接口返回结果
     * @param welfareTypeIdSet 福利类别
     * @param extendParams 前端传递的扩展参数
     */
    public static void filterPeriodAndCompanyForTask(Map<Long, DynamicObject> periodIdAndInfoMap,
                                                     Map<Long, DynamicObject> insureCompanyIdAndInfoMap,
                                                     Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTable,
                                                     Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap,
                                                     String calType,
                                                     ApiResult apiResult,
                                                     Set<Long> welfareTypeIdSet,
                                                     Map<String, Object> extendParams) {
        // Both maps must be non-empty and calType must be set. Calculation types other than 1 and
        // 3 leave the task table unchanged.
        if (periodIdAndInfoMap.isEmpty() || insureCompanyIdAndInfoMap.isEmpty() || SITStringUtils.isEmpty(calType)) {
            return;
        }
        // 利用了三维表格的特性：根据行和列可以快速锁定值
        Table<Long, Long, List<String>> taskTable = HashBasedTable.create();

        // 此处需要区分计算类型
        if ("1".equals(calType)) {
            // 创建计算任务
            tryCreateCalTaskForPRC(periodIdAndInfoMap, insureCompanyIdAndInfoMap,
                    welfareTypeIdSet, periodIdAndCompanyIdTable, periodIdAndCompanyIdToHisFileMap,
                    apiResult, extendParams);
        } else if ("3".equals(calType)) {
            // 需要校验所选社保期间和参保单位是否存在计算任务
            Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = getInsurTasksBy(periodIdAndInfoMap.keySet(), insureCompanyIdAndInfoMap.keySet());
            // 取出对应的社保任务
            for (Map.Entry<Long, DynamicObject> periodEntry : periodIdAndInfoMap.entrySet()) {
                for (Map.Entry<Long, DynamicObject> companyEntry : insureCompanyIdAndInfoMap.entrySet()) {
                    // A missing cell returns null, which is handled the same way as an empty list.
                    List<DynamicObject> insurTaskDys = periodIdCompanyIdAndTaskDyTable.get(periodEntry.getKey(), companyEntry.getKey());
                    if (CollectionUtils.isEmpty(insurTaskDys)){
                        List<String> numberList = taskTable.get(periodEntry.getKey(), companyEntry.getKey());
                        if (numberList == null) {
                            numberList = new ArrayList<>(10);
                            taskTable.put(periodEntry.getKey(), companyEntry.getKey(), numberList);
                        }
                        // An empty string is added so the loop below emits exactly one entry for
                        // this combination, formatted with an empty task number.
                        numberList.add("");
                    } else {
                        // 所选期间和参保单位获取的任务不为空，取出任务在表格中维护起来
                        addToTaskTable(periodIdAndCompanyIdTable, periodEntry, companyEntry, insurTaskDys);
                    }
                }
            }
            // For example, period P1 with company C1 and no task yields one entry carrying P1's id
            // and C1's id, with the message built from their names.
            CalApiResultErrInfoEnum calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED;
            for (Table.Cell<Long, Long, List<String>> periodAndCompanyCombinedCell : taskTable.cellSet()){
                // The row and column keys always exist in the maps, because taskTable is filled
                // only from their entries.
                String periodName = periodIdAndInfoMap.get(periodAndCompanyCombinedCell.getRowKey()).getString("name");
                String insuredCompanyName = insureCompanyIdAndInfoMap.get(periodAndCompanyCombinedCell.getColumnKey()).getString("name");
                // 获取所有社保期间和参保单位组合下的任务数
                List<String> numberList = periodAndCompanyCombinedCell.getValue();
                if (CollectionUtils.isEmpty(numberList)) {
                    continue;
                }
                // 所选社保期间和参保单位组合下存在多个任务，需要获取到所有的任务造成的异常都需要提示
                for (String number : numberList) {
                    String errMsg = calApiResultErrInfoEnum.getErrInfo(periodName, insuredCompanyName, number);
                    setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error", periodAndCompanyCombinedCell.getRowKey(), periodAndCompanyCombinedCell.getColumnKey());
                }
            }
        }
    }

    /**
     * Appends every task of one combination to the shared output table, creating the cell's list
     * on first use. Later lookups in the loop return that same list, so tasks already in the cell
     * are kept and the new ones follow them.
     */
    private static void addToTaskTable(Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTable,
                                       Map.Entry<Long, DynamicObject> periodEntry,
                                       Map.Entry<Long, DynamicObject> companyEntry, List<DynamicObject> insurTaskDys) {
        for (DynamicObject insurTaskDy : insurTaskDys) {
            // 任务和单位对应的期间一定是所选期间，所以只需要在表格中对应维护参保单位和任务的关系即可
            List<DynamicObject> taskList = periodIdAndCompanyIdTable.get(periodEntry.getKey(), companyEntry.getKey());
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdAndCompanyIdTable.put(periodEntry.getKey(), companyEntry.getKey(), taskList);
            }
            taskList.add(insurTaskDy);
        }
    }

    /**
     * 	创建计算任务
     * @param periodIdAndInfoMap 期间
     * @param insureCompanyIdAndInfoMap 参保单位
     * @param welfareTypeIdSet 福利类别
     * @param periodIdAndCompanyIdTable 期间、参保单位和任务对象的三维表格
     * @param periodIdAndCompanyIdToHisFileMap 期间、参保单位和档案对象集合的三维表格（计算主体为数据文件时需要）
     * @param apiResult 官方接口返回结果
     * @param extendParams 前端传递的扩展参数
     */
    private static void tryCreateCalTaskForPRC(Map<Long, DynamicObject> periodIdAndInfoMap,
                                               Map<Long, DynamicObject> insureCompanyIdAndInfoMap,
                                               Set<Long> welfareTypeIdSet,
                                               Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTable,
                                               Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap,
                                               ApiResult apiResult, Map<String, Object> extendParams) {
        // Ids of the tasks actually created. They are reloaded after the transaction block to fill
        // the output table.
        List<Long> calTaskIdList = new ArrayList<>(10);
        // 此处需要开启事务，保证批量创建计算任务的原子性
        try (TXHandle txHandle = TX.required()) {
            try{
                for (Map.Entry<Long, DynamicObject> periodEntry : periodIdAndInfoMap.entrySet()) {
                    // The period end date, passed through getDayDate, is the date used to match
                    // each file's standards.
                    Date periodEndDate = SocialInsuranceCalHelper.getDayDate(periodEntry.getValue().getDate("enddate"));
                    for (Map.Entry<Long, DynamicObject> companyEntry : insureCompanyIdAndInfoMap.entrySet()) {
                        // 1.1 存在待计算档案
                        List<DynamicObject> fileList = periodIdAndCompanyIdToHisFileMap.get(periodEntry.getKey(), companyEntry.getKey());
                        // A combination without files gets a NOT_EXISTS_FILE entry and no task.
                        // The other combinations in the loop still run.
                        if (CollectionUtils.isEmpty(fileList)) {
                            String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(companyEntry.getValue().getString("name"), periodEntry.getValue().getString("name"));
                            setApiResult(apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                            continue;
                        }
                        Set<String> errorNameSet = new HashSet<>(16);
                        // 1.2 存在匹配标准
                        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(fileList, periodEndDate, errorNameSet);
                        String welfarePayerNames = String.join("、", errorNameSet);
                        String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerNames, periodEntry.getValue().getString("name"));

                        // An empty configuration map means no standard matched, so the pair is
                        // reported and skipped without creating a task.
                        if (preCalCfgDTOMap.size() == 0) {
                            setApiResult(apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodEntry.getKey(), companyEntry.getKey());
                            continue;
                        }
                        // The request's extendParams is nested under the key extendParams for task
                        // creation.
                        Map<String, Object> extendTaskParam = new HashMap<>(2);
                        extendTaskParam.put("extendParams", extendParams);
                        // 2. 创建社保计算任务
                        DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(companyEntry.getValue(),0, periodEntry.getValue(), welfareTypeIdSet, apiResult, null, extendTaskParam);
                        // Only a non-null task is collected for the reload.
                        if (calTaskDy != null) {
                            calTaskIdList.add(calTaskDy.getLong("id"));
                        }
                    }
                }
            } catch (Exception exception) {
                // Any exception marks the whole batch for rollback and empties the output table.
                // The exception is logged and reported as a system error in apiResult, not
                // rethrown, so the method continues to the reload with the ids gathered before
                // the failure.
                txHandle.markRollback();
                periodIdAndCompanyIdTable.clear();
                log.error("SocialInsuranceCalFilterHelper.tryCreateCalTaskForPRC error", exception);
                setApiResult(apiResult, CalApiResultErrInfoEnum.SYSTEM_ERROR.getErrInfo(), CalApiResultErrInfoEnum.SYSTEM_ERROR, "error", null, null);
            }
        }
        QFilter qFilter = new QFilter("id", "in", calTaskIdList);
        DynamicObject[] insuranceTaskDys = INSURED_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
        for (DynamicObject insuranceTask : insuranceTaskDys) {
            // Each created task replaces the cell for its own period and payer, which are read
            // from the task rather than the loop keys. It is stored in a mutable ArrayList because
            // filterCallingTask removes entries from these lists.
            periodIdAndCompanyIdTable.put(insuranceTask.getLong("sinsurperiod.id"), insuranceTask.getLong("welfarepayer.id"), new ArrayList<>(Collections.singletonList(insuranceTask)));
            // 增加互斥锁
            addMutexLock(insuranceTask.getLong("sinsurperiod.id"), insuranceTask.getLong("welfarepayer.id"),insuranceTask.getLong("id"), "donothing_launchcal", apiResult);
        }
    }

    /**
     * 	取出有效的任务
     * @param periodIdAndCompanyIdTaskTable  期间、参保单位和任务的三维表格
     * @param apiResult 官方接口返回数据传输对象
     * @return 无效的任务
     */
    public static Set<Long> filterCallingTask(Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskTable, ApiResult apiResult) {
        // 无效任务id
        Set<Long> invalidTaskIds = new HashSet<>(10);
        // 1. 剔除已关闭的任务
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = periodIdAndCompanyIdTaskTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            List<DynamicObject> taskDys = periodIdAndCompanyIdTaskCell.getValue();
            if (CollectionUtils.isEmpty(taskDys)) {
                continue;
            }
            Iterator<DynamicObject> taskIterator = taskDys.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject taskDy = taskIterator.next();
                // A task with taskstatus 1 is reported as closed with its number, recorded in the
                // returned set and removed from the caller's list, which therefore must be
                // mutable.
                if ("1".equals(taskDy.getString("taskstatus"))) {
                    setApiResult(apiResult, CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(taskDy.getString("number")), CalApiResultErrInfoEnum.CAL_TASK_CLOSED, "error", periodIdAndCompanyIdTaskCell.getRowKey(), periodIdAndCompanyIdTaskCell.getColumnKey());
                    invalidTaskIds.add(taskDy.getLong("id"));
                    taskIterator.remove();
                }
            }
            // A cell whose list became empty is removed, while cells that were empty on entry are
            // skipped and remain. For example, [A with status 1, B] leaves [B], and [A] alone
            // removes the cell.
            if (CollectionUtils.isEmpty(taskDys)) {
                iterator.remove();
            }
        }
        return invalidTaskIds;
    }

    /**
     * 	获取指定期间和参保单位下的任务
     * @param periodIds 期间
     * @param insureCompanyIds 参保单位
     * @return 与指定期间和参保单位对应的任务
     */
    public static Table<Long, Long, List<DynamicObject>> getInsurTasksBy(Collection<Long> periodIds, Collection<Long> insureCompanyIds){
        // 1. 构造社保计算任务元数据的过滤条件，取出符合预定条件的任务元数据
        Table<Long, Long, List<DynamicObject>> periodIdCompanyIdAndTaskDyTable = HashBasedTable.create();
        // One query covers every combination, so a task is kept only if both its payer and its
        // period are among the requested ids.
        QFilter qFilter = new QFilter("welfarepayer", "in", insureCompanyIds);
        qFilter.and("sinsurperiod", "in", periodIds);
        DynamicObject[] insuranceTaskDys = INSURED_TASK_HELPER.loadDynamicObjectArray(qFilter.toArray());
        // 2. 由于可以对期间和参保单位进行多选，因此通过三维表格进行维护
        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            // Row and column keys come from the task's related period and payer ids, so they match
            // the ids used as keys by the other methods.
            List<DynamicObject> taskList = periodIdCompanyIdAndTaskDyTable.get(insuranceTaskDy.getLong("sinsurperiod.id"), insuranceTaskDy.getLong("welfarepayer.id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdCompanyIdAndTaskDyTable.put(insuranceTaskDy.getLong("sinsurperiod.id"), insuranceTaskDy.getLong("welfarepayer.id"), taskList);
            }
            taskList.add(insuranceTaskDy);
        }
        return periodIdCompanyIdAndTaskDyTable;
    }

    /**
     * 	校验官方证书是否有效
     * @param periodIdAndCompanyIdTaskDyTable 期间、参保单位和社保任务
     * @param resultMap 资格校验中抽象层返回的数据
     * @param apiResult 官方接口返回数据传输对象
     * @param calApiResultErrInfoEnum 官方接口异常枚举
     * @return true-官方证书有效 false-官方证书无效
     */
    public static boolean checkCertValid(Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyTable, Map<String, Object> resultMap, ApiResult apiResult, CalApiResultErrInfoEnum calApiResultErrInfoEnum) {
        // messageList is read as a list of strings. A null or empty table, a null resultMap, an
        // empty list or a null enum all count as valid and leave apiResult untouched.
        List<String> errMsgs = resultMap == null ? null : (List<String>)resultMap.get("messageList");
        boolean valid = periodIdAndCompanyIdTaskDyTable == null || periodIdAndCompanyIdTaskDyTable.isEmpty()
                || resultMap == null || CollectionUtils.isEmpty(errMsgs) || calApiResultErrInfoEnum == null;
        if (valid) {
            return true;
        }
        // 获取异常信息等级
        String errorLevel = "1".equals(resultMap.get("showMessageType")) ? "error" : "tips";
        // 需要不同的社保期间和计算主体组合去设置异常信息
        for (Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyCell : periodIdAndCompanyIdTaskDyTable.cellSet()) {
            // One entry is appended per (period, company) cell, and all of them share the same
            // message list.
            JSONObject detailInfo = getDetailErrorInfo(calApiResultErrInfoEnum.getErrCode(),
                    errMsgs, errorLevel, periodIdAndCompanyCell.getRowKey(), periodIdAndCompanyCell.getColumnKey());
            setApiResult(apiResult, detailInfo);
        }
        // 这些数据后面不用了，就直接释放出来
        resultMap.clear();
        return CollectionUtils.isEmpty(errMsgs);
    }

    /**
     * 	校验标准是否有效
     * @param taskNumber  任务编号
     * @param preCalCfgDTO 前置配置信息
     * @param periodDy 期间
     * @param insuredCompanyDy 参保单位
     * @param apiResult 官方接口返回数据传输对象
     * @return  true-标准有效 false-标准无效
     */
    public static boolean checkStandardValid(String taskNumber, PreCalCfgDTO preCalCfgDTO,
                                             DynamicObject periodDy,
                                             DynamicObject insuredCompanyDy,
                                             ApiResult apiResult) {
        // A null DTO, or a standard map that is null or empty, fails the check and appends one
        // error entry.
        if (preCalCfgDTO == null || preCalCfgDTO.getInsuredStandardMap() == null || preCalCfgDTO.getInsuredStandardMap().isEmpty()) {
            CalApiResultErrInfoEnum calApiResultErrInfoEnum;
            String errMsg;
            // A non-empty task number selects the task-specific message. Otherwise the combination
            // message is used. Both take the company name and then the period name, after the task
            // number when there is one.
            if (HRStringUtils.isNotEmpty(taskNumber)) {
                calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_TASK;
                errMsg = calApiResultErrInfoEnum.getErrInfo(taskNumber, insuredCompanyDy.getString("name"), periodDy.getString("name"));
            } else {
                calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED;
                errMsg = calApiResultErrInfoEnum.getErrInfo(insuredCompanyDy.getString("name"), periodDy.getString("name"));
            }
            setApiResult(apiResult, errMsg, calApiResultErrInfoEnum, "error", periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
            return false;
        }
        return true;
    }

    /**
     * 	设置文件异常信息
     * @param taskDy 社保任务
     * @param apiResult 接口返回结果
     */
    public static void setApiResultForFile(DynamicObject taskDy, ApiResult apiResult) {
        // taskDy must have its sinsurperiod and welfarepayer objects set, because their names and
        // ids are read without null checks.
        DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
        DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
        String taskNumber = taskDy.getString("number");
        CalApiResultErrInfoEnum calApiResultErrInfoEnum;
        String errMsg;
        // 任务不为空，需要设置档案不存在时任务里面的异常
        Long taskId = null;
        // An empty task number selects the combination message and leaves taskId null, so the
        // entry has no taskId key. Otherwise the task's id is attached.
        if (HRStringUtils.isEmpty(taskNumber)) {
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED;
            errMsg = calApiResultErrInfoEnum.getErrInfo(insuredCompanyDy.getString("name"), periodDy.getString("name"));
        } else {
            calApiResultErrInfoEnum = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK;
            errMsg = calApiResultErrInfoEnum.getErrInfo(taskNumber, insuredCompanyDy.getString("name"), periodDy.getString("name"));
            taskId = taskDy.getLong("id");
        }
        setApiResultForTask(apiResult, errMsg, calApiResultErrInfoEnum, "error", periodDy.getLong("id"), insuredCompanyDy.getLong("id"), taskId);
    }

    /**
     * 	设置编码规则异常信息
     * @param taskDy 关联编码规则的任务
     * @param apiResult 接口返回结果
     * @param codeRuleInfo 具体异常信息
     */
    public static void setApiResultForCodeRule(DynamicObject taskDy, ApiResult apiResult, String codeRuleInfo) {
        // Any null argument makes the call do nothing instead of failing.
        if (taskDy == null || apiResult == null || codeRuleInfo == null) {
            return;
        }
        DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
        DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
        // The code rule text becomes the single message of the entry.
        JSONObject detailInfo = getDetailErrorInfo(CalApiResultErrInfoEnum.CODE_RULE_GEN_ERROR.getErrCode(), codeRuleInfo, "error",
                periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
        setApiResult(apiResult, detailInfo);
    }

    /**
     * 	增加互斥锁
     * @param periodId 期间
     * @param insuredCompanyId 参保单位
     * @param taskId 任务
     * @param opKey 操作标识
     * @param apiResult 接口返回结果
     * @return 互斥锁添加失败时返回true
     */
    public static boolean addMutexLock(Long periodId, Long insuredCompanyId, Long taskId, String opKey, ApiResult apiResult) {
        // The lock is keyed by the task entity number and the task id as a string, with opKey
        // naming the operation.
        BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(taskId), opKey);
        if (!require.isSuccess()) {
            log.info("SocialInsuranceCalFilterHelper.addMutexLock: Mutex error, taskId is {}", taskId);
            setApiResult(apiResult, require.getMessage(), CalApiResultErrInfoEnum.EXISTS_MUTEX_LOCK,
                    "tips", periodId, insuredCompanyId);
        }
        // Returns true when the lock was not obtained and false on success, the reverse of
        // require.isSuccess(). A failure also appends a tips entry carrying the lock service's
        // message.
        return !require.isSuccess();
    }

    public static IFormView getCurrView(String pageId){
        // An empty pageId returns null without touching the session.
        if(SITStringUtils.isNotEmpty(pageId)){
            SessionManager sm = SessionManager.getCurrent();
            // 调用setRequestThread(true)方法获取当前用户的Session上下文
            sm.setRequestThread(true);
            return sm.getView(pageId);
        }
        return null;
    }
}
