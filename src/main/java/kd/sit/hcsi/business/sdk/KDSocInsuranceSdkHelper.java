/*
 * Static entry points for other modules to query insured persons, trigger social insurance
 * recalculation, and push or recall calculation results toward salary. Both calculation methods
 * validate their input and turn any "sinsurfileidlist" entry into a deduplicated Long list. They
 * then obtain an ICalService from SocialInsuranceCalService.calServiceFactory and return its
 * updatePersonAndCal result. Valid push requests are handed to CalResultPushHelper, which first
 * generates push records and updates persons, and then writes the operation log.
 */
package kd.sit.hcsi.business.sdk;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SocialDetailResultService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.business.push.CalResultPushHelper;

public class KDSocInsuranceSdkHelper {

    private KDSocInsuranceSdkHelper() {
    }

    /**
     * Push types accepted by pushSocInsuranceToSalary; any other value makes it return without
     * doing anything.
     */
    public static final Set<String> PUSH_AND_RECALL_TYPE_SET = Sets.newHashSet(
            "1", "2");

    /**
     * 支持的计算类型.
     */
    private static final Set<String> CAL_TYPE_SET = Sets.newHashSet(
            "1", "3");

    /**
     * Pure delegation to the SocialDetailResultService singleton; no arguments are checked here.
     */
    public static ApiResult getSocInsurancePersons(Collection<Long> periodIds, Collection<Long> sinsurFileIds, String selectFields) {
        return SocialDetailResultService.getInstance().getSocInsurancePersons(periodIds, sinsurFileIds, selectFields);
    }

    /**
     * <p> 更新社保人员并计算.</p>
     *
     * @param periodId          期间的id
     * @param insuredCompanyIds 参保单位id集合
     * @param calType           只可以用此工具类内的值. 否则不支持计算.
     * @param extendParams      扩展参数, 其中的 sinsurfileidlist 会被转换为 Long 列表.
     * @return 一个ApiResult, 可以是操作成功. 也可以是详细的错误信息.
     */
    public static ApiResult updateSocInsurancePersonAndCal(Long periodId, Collection<Long> insuredCompanyIds
            , String calType, Map<String, Object> extendParams) {

        // Null ids are dropped and duplicates collapsed while keeping the caller's order. A null
        // collection becomes an empty set, which then fails the check below.
        Set<Long> insuredCompanyIdSet = insuredCompanyIds == null
                ? new HashSet<>(0) : insuredCompanyIds.stream().filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        // Returns the parameter error when no company id remains, the period is null, or calType
        // is outside CAL_TYPE_SET, e.g. "2" or null.
        if (insuredCompanyIdSet.isEmpty() || periodId == null || !CAL_TYPE_SET.contains(calType)){
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }

        // 这个方法能兼容参数为空的情况.
        convertFileIdToLongType(extendParams);

        // Passes a single period and no task ids, unlike the task-based path. A null service from
        // the factory is mapped to the same parameter error as bad input.
        ICalService calService = SocialInsuranceCalService.calServiceFactory(null, Sets.newHashSet(periodId),
                insuredCompanyIdSet, calType, null, extendParams);
        ApiResult apiResult;
        if (calService != null) {
            apiResult = calService.updatePersonAndCal();
        } else {
            apiResult = ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_UPDATE_PERSON.getErrInfo());
        }
        return apiResult;
    }


    /**
     * <p> 按任务更新社保人员并重新计算.
     *
     * @param params key是任务的id, value是该任务的参数map.
     * @return 计算结果; 参数为空时返回失败.
     */
    public static ApiResult updateSocInsuranceTaskAndCal(Map<String, Object> params) {

        if (params == null || params.isEmpty()) {
            return ApiResult.fail(CalApiResultErrInfoEnum.PARAMS_ERROR_FOR_TASK_ID_IS_EMPTY.getErrInfo());
        }

        // LinkedHashMap keeps the caller's task order. Keys that do not convert to a Long are
        // silently skipped, and each value is cast to a map whose file id list is normalized in
        // place.
        Map<Long, Object> taskInfo = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Long taskId = ObjectConverter.convert(entry.getKey(), Long.class, true);
            if (taskId == null) continue;

            Map<String, Object> paramsForTaskId = convertFileIdToLongType((Map<String, Object>) entry.getValue());
            taskInfo.put(
                    taskId
                    , paramsForTaskId
            );
        }

        // The factory receives the per-task maps wrapped under the single key "taskParamsMap",
        // together with a copy of the converted task ids and calculation type "6".
        HashMap<String, Object> taskParamsMap = new HashMap<>(2);
        taskParamsMap.put("taskParamsMap", taskInfo);

        ICalService calService = SocialInsuranceCalService.calServiceFactory(null, null,
                null, "6", new HashSet<>(taskInfo.keySet()), taskParamsMap);

        return calService.updatePersonAndCal();
    }


    /**
     * <p> 将 sinsurfileidlist 中的值转换为去重后的 Long 列表.
     * </p>
     *
     * @param params 参数map, 可为空
     * @return 传入的同一个map
     */
    private static Map<String, Object> convertFileIdToLongType(Map<String, Object> params) {
        // A null map is returned as is. Otherwise the same map is modified, and a missing or null
        // "sinsurfileidlist" value ends up as an empty list. Values that convert to null are
        // dropped, and duplicates are removed keeping first-occurrence order.
        if (params == null ) return params;
        Collection<Object> sinSurFileIds = params.get("sinsurfileidlist") == null
                ? Collections.emptyList() : (Collection<Object>) params.get("sinsurfileidlist");
        List<Long> lastFileIds = sinSurFileIds.stream()
                .map(sinSurFileId -> ObjectConverter.convert(sinSurFileId, Long.class, true))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        params.put("sinsurfileidlist",lastFileIds);

        return params;
    }

    /**
     * <p> 推送/取回 社保计算结果
     *
     * @param socInsuranceTaskIds 社保任务id
     * @param socInsurancePersons 社保任务的个人结果数据
     * @param pushType            推送类型. 参见: {@link KDSocInsuranceSdkHelper#PUSH_AND_RECALL_TYPE_SET}
     * @param entityNumber        用于记录操作日志的单据标识
     * @param withholdtype        取回方式
     * @param withholddate        withholddate
     */
    @Deprecated
    public static void pushSocInsuranceToSalary(
            Collection<Long> socInsuranceTaskIds
            , DynamicObject[] socInsurancePersons
            , String pushType
            , String entityNumber
            , String withholdtype
            , String withholddate
    ) {
        // Keeps the older signature by delegating with a null payroll group.
        pushSocInsuranceToSalary(socInsuranceTaskIds, socInsurancePersons, pushType, entityNumber, withholdtype, withholddate, null);
    }

    /**
     * <p> 推送/取回 社保计算结果
     * @param socInsuranceTaskIds 社保任务id
     * @param socInsurancePersons 社保任务的个人结果数据
     * @param pushType 推送类型  参见: {@link KDSocInsuranceSdkHelper#PUSH_AND_RECALL_TYPE_SET}
     * @param entityNumber 用于记录操作日志的单据标识
     * @param withholdtype 取回方式
     * @param withholddate withholddate
     * @param payrollgroup 目标薪酬核算组
     */
    public static void pushSocInsuranceToSalary(
            Collection<Long> socInsuranceTaskIds
            , DynamicObject[] socInsurancePersons
            , String pushType
            , String entityNumber
            , String withholdtype
            , String withholddate
            , Long payrollgroup
    ) {
        // Invalid input returns silently, with no record and no log: empty task ids, no persons,
        // an unknown push type, or an empty entity number. withholdtype, withholddate and
        // payrollgroup are passed on unchecked.
        if (CollectionUtils.isEmpty(socInsuranceTaskIds) || ArrayUtils.isEmpty(socInsurancePersons)
                || !PUSH_AND_RECALL_TYPE_SET.contains(pushType)
                || HRStringUtils.isEmpty(entityNumber)
        ){
            return;
        }

        CalResultPushHelper.generatePushRecordAndUpdatePersons(pushType, socInsurancePersons, socInsuranceTaskIds,
                withholdtype, withholddate, payrollgroup);
        // Logging runs after the push records and person updates, and only when they return
        // without throwing.
        CalResultPushHelper.addPushOperateLog(pushType, entityNumber);
    }
}
