/*
 * Provides the static helpers behind social-insurance calculation tasks. They build the form and
 * list parameters for task, result and report pages. They work out which insurance standards,
 * parameter configurations and insurance items apply to a welfare payer and period. A run creates
 * or loads a task and finds the dated file versions valid at the period end date. It then resets
 * calculation-person rows and writes a generation record in one transaction, splits the files into
 * batches of up to 2000, serializes the batches and the standard configuration into an app cache
 * keyed by task id and batch id, and publishes one queue message per batch. Task creation is
 * serialized per period and payer with a distributed lock; the only shared state is the static
 * entity helpers and the lookup sets filled once in the static initializer.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.mq.BatchSocialCalPublisher;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.cal.enums.CalRuleEnum;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.StandardDimensionResultDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

/**
 * @Description 社保算税核心业务逻辑
 */
@SuppressWarnings("rawtypes")
public class SocialInsuranceCalHelper {
    private static final Log log = LogFactory.getLog(SocialInsuranceCalHelper.class);
    /**
     * Data-status codes accepted by andStatusFilter and getStdVDys; rows with any other datastatus
     * value are excluded from the standard, company-reference and file queries.
     */
    private static final String[] VALID_DATA_STATUSES = new String[] {"1", "0", "2"};

    /**
     * Keys for custom and cache parameters. RECORD_ID and BATCH_ID name the two fields of each
     * message sent by publishMsgByPublisher, and TASK_ID is the same string that
     * getCalTableListForm and viewCalReport use for the task id.
     */
    public final static String RECORD_ID = "recordId";
    public final static String BATCH_ID = "batchId";
    public final static String TASK_ID = "taskId";
    public static final String TASK_IDS = "taskIds";
    public final static String PERIOD_ID = "periodId";
    public final static String WELFARE_PAYER_IDS = "welfarePayerIds";
    public static final String IS_LAUNCH_CALCULATE = "isLaunchCalculate";
    public final static String LAUNCHCAL_CALLBACK_ID = "launchcal_callback_id";
    public final static String AUDIT_CALLBACK_ID = "audit_callback_id";
    public final static String AUDIT_PROGRESS_CALLBACK_ID = "audit_progress_callback_id";
    public final static String CAL_PROGRESS_CALLBACK_ID = "cal_progress_callback_id";
    public static final String DISPLAYSCH_ID = "displaySchId";

    /**
     * Custom parameter keys that getCalTableListForm fills with the task's payer, period and
     * number.
     */
    public static final String LABLE_PERIOD = "periodname";
    public static final String LABLE_PERIOD_ID = "periodid";
    public static final String LABLE_WELFARE = "welfarename";
    public static final String LABLE_WELFARE_ID = "welfareid";
    public static final String LABLE_TASKNUMBER = "tasknumber";
    /**
     * MessageFormat pattern for the distributed lock in checkAndCreateTask: {0} takes the period
     * id and {1} the welfare payer id. Both are passed as strings because MessageFormat would
     * otherwise insert locale grouping separators into the long ids.
     */
    private static final String LOCK_KEY = "caltask_lock_{0}_{1}";

    public static final String IS_SECOND_DELETE_BATCH = "isBatchOpCompleted";

    /**
     * Number of files per calculation batch in getBatchIdBatchDTOMap.
     */
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    /**
     * Entity helpers shared by all callers; each is bound to one entity for its whole life.
     * Methods that need another entity create their own local helper instead of renaming these.
     */
    public static final HRBaseServiceHelper COMPANY_AND_DIM_REF_HELPER =
        new HRBaseServiceHelper("sitbs_coanddimref");
    public static final HRBaseServiceHelper STANDARD_HELPER =
        new HRBaseServiceHelper("sitbs_sinsurstd");
    public static final HRBaseServiceHelper SINSURTASK_HELPER =
        new HRBaseServiceHelper("hcsi_sinsurtask");
    public static final HRBaseServiceHelper REPORT_HELPER =
        new HRBaseServiceHelper("hcsi_sinsurgenrecord");
    public static final HRBaseServiceHelper CAL_PERSON_HELPER =
        new HRBaseServiceHelper("hcsi_calperson");
    protected static final HRBaseServiceHelper SINSUR_FILE_HELPER =
        new HRBaseServiceHelper("hcsi_sinsurfile");

    /**
     * Attribute ids of the employee and company pay-base ceiling and floor items;
     * generateParamCFGDTO puts items with these attributes first in the parameter order.
     */
    private static final Set<Long> PAY_BASE_ITEM_PROP_ID_SET = new HashSet<>(4);
    /**
     * Data-source codes split into fetched values (T, P, U) and calculated values (C, R) for
     * generateParamCFGDTO. Fetched items get rule "0" and are recorded as formula operands;
     * calculated items get a formula built by getCalRuleStr.
     */
    private static final Set<String> DATA_SOURCE_FETCH_SET = new HashSet<>(3);
    private static final Set<String> DATA_SOURCE_CAL_SET = new HashSet<>(3);

    static {
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId());
        PAY_BASE_ITEM_PROP_ID_SET.add(InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId());
        DATA_SOURCE_FETCH_SET.add("T");
        DATA_SOURCE_FETCH_SET.add("P");
        DATA_SOURCE_FETCH_SET.add("U");
        DATA_SOURCE_CAL_SET.add("C");
        DATA_SOURCE_CAL_SET.add("R");
    }

    private SocialInsuranceCalHelper() {
    }

    /**
     * 获取社保算税计算结果列表
     *
     * @param taskId
     * @return
     */
    public static ListShowParameter getCalTableListForm(final Long taskId) {
        // Builds the calculation-person list page for one task and opens it in a new main tab. It
        // passes the task id, the display scheme id when the task has one, and the task's payer,
        // period and number as custom parameters. The scheme lookup runs before the task is
        // checked, and a missing task yields null rather than a half-filled parameter, so callers
        // must handle null.
        final ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("taskId", taskId);
        final Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            showParameter.setCustomParam("displaySchId", displaySchId);
        }
        final HRBaseServiceHelper calTaskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        final String props = "number,sinsurperiod,welfarepayer";
        final QFilter idFilter = new QFilter("id", "=", taskId);
        final DynamicObject sinSurTaskDy = calTaskHelper.queryOne(props, new QFilter[] {idFilter});
        // 任务不存在时不打开列表
        if (sinSurTaskDy == null) {
            return null;
        }
        // These keys are the same strings as the LABLE_* constants, so pages that read them
        // through the constants see these values; the ids are passed as strings, not longs.
        showParameter.setCustomParam("welfarename", sinSurTaskDy.getString("welfarepayer.name"));
        showParameter.setCustomParam("welfareid", sinSurTaskDy.getString("welfarepayer.id"));
        showParameter.setCustomParam("periodname", sinSurTaskDy.getString("sinsurperiod.name"));
        showParameter.setCustomParam("periodid", sinSurTaskDy.getString("sinsurperiod.id"));
        showParameter.setCustomParam("tasknumber", sinSurTaskDy.getString("number"));
        return showParameter;
    }

    /**
     * 根据任务ID获取所有的保险标准版本ID
     *
     * @param taskId
     * @return
     */
    public static List<Long> getStandardVIdsBy(final Long taskId) {
        // 获取保险标准ID
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // Loads the task by id with only the mulsinsurstd property; an unknown id gives a null
        // object, which getStandardVIdsInTask turns into an empty list.
        final DynamicObject insuranceTaskDy = helper.queryOne("mulsinsurstd", taskId);
        return getStandardVIdsInTask(insuranceTaskDy);
    }

    /**
     * 根据保险标准辅助信息获取保险标准ID
     *
     * @param insuranceTaskDy
     * @return 保险标准ID列表
     */
    public static List<Long> getStandardVIdsInTask(final DynamicObject insuranceTaskDy) {
        // Reads fbasedataid.id from each row of the task's mulsinsurstd multi-basedata collection,
        // keeping row order. A null task gives an immutable empty list, so callers must copy it
        // before adding.
        return Optional.ofNullable(insuranceTaskDy)
            .map(taskDy -> taskDy.getDynamicObjectCollection("mulsinsurstd"))
            .map(baseDataDys -> baseDataDys.stream()
                .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id")).collect(Collectors.toList()))
            .orElseGet(Collections::emptyList);
    }

    /**
     * Single-task shortcut that leaves out the sum items; the items are still sorted by the task's
     * display scheme.
     */
    public static List<InsuredStandard>
        getInsuranceItemInfoGroupByTask(final Long insurTaskId) {
        return getInsuranceItemAndCombinedItemInfoGroupByTask(insurTaskId, false);
    }

    /**
     * Delegates to the multi-task variant with a one-element list. It falls back to a new empty
     * list when the task is not in the result, for example when the id does not load.
     */
    public static List<InsuredStandard>
        getInsuranceItemAndCombinedItemInfoGroupByTask(final Long insurTaskId,
            final boolean withCombineItem) {
        return SocialInsuranceCalHelper
            .getInsuranceItemAndCombinedItemInfoGroupByTasks(Collections.singletonList(insurTaskId),
                withCombineItem)
            .getOrDefault(insurTaskId, new ArrayList<>(0));
    }

    public static Map<Long, List<InsuredStandard>>
        getInsuranceItemAndCombinedItemInfoGroupByTasks(final Collection<Long> insurTaskIds,
            final boolean withCombineItem) {
        // Null or empty input returns an empty map without touching the database.
        if (insurTaskIds == null || insurTaskIds.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        final DynamicObject[] insuranceTaskDys =
            SINSURTASK_HELPER.loadDynamicObjectArray(insurTaskIds.toArray(new Long[0]));

        // When no task loads at all, every requested id maps to its own empty list in input order,
        // and the merge function keeps the first list if an id repeats. When only some tasks load,
        // the ids that did not load are absent from the result.
        if (insuranceTaskDys == null || insuranceTaskDys.length == 0) {
            return insurTaskIds.stream()
                .collect(Collectors.toMap(insurTaskId -> insurTaskId, insurTaskId -> new ArrayList<>(0),
                    (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        }
        return SocialInsuranceCalHelper
            .getInsuranceItemInfoGroupByTask(Arrays.asList(insuranceTaskDys), withCombineItem);
    }

    /**
     * 获取任务关联的保险项目信息根据任务分组
     *
     * @param insuranceTaskDys
     * @return key:任务id;value:保险项目在方案中排序的信息
     */
    public static Map<Long, List<InsuredStandard>>
        getInsuranceItemInfoGroupByTask(final Collection<DynamicObject> insuranceTaskDys,
            final boolean withCombineItem) {
        if (insuranceTaskDys == null || insuranceTaskDys.size() == 0) {
            return new LinkedHashMap<>(0);
        }
        final Map<Long, Collection<Long>> insuranceItemsGroupByTask = new LinkedHashMap<>(
            insuranceTaskDys.size());
        // Collects the mulinsuranceitem ids of each task, keyed by task id in input order. A task
        // that is empty or lacks that property still gets an entry with an empty set, so it
        // appears in the result with an empty list.
        for (final DynamicObject insuranceTaskDy : insuranceTaskDys) {
            final Long insurTaskId = insuranceTaskDy.getLong("id");
            if (HRObjectUtils.isEmpty(insuranceTaskDy)
                || !insuranceTaskDy.containsProperty("mulinsuranceitem")) {
                insuranceItemsGroupByTask.put(insurTaskId, new LinkedHashSet<>(0));
            } else {
                final Set<Long> insuranceItemIds =
                    getMulBaseDataIdsInTask(insuranceTaskDy, "mulinsuranceitem");
                insuranceItemsGroupByTask.put(insurTaskId, insuranceItemIds);
            }
        }
        return SocialInsuranceCalHelper.getInsuranceItemInfoGroupByTask(insuranceItemsGroupByTask,
            withCombineItem);
    }

    /**
     * 从任务DO中获取多基础数据值的id集合
     *
     * @param insuranceTaskDy
     * @return
     */
    public static Set<Long> getMulBaseDataIdsInTask(final DynamicObject insuranceTaskDy,
        final String baseDataKey) {
        // Returns the fbasedataid.id of every row in the named multi-basedata property. A null
        // task or a missing property gives an empty LinkedHashSet. A present property is collected
        // with Collectors.toSet, which does not promise row order.
        return Optional.ofNullable(insuranceTaskDy)
            .filter(taskDy -> taskDy.containsProperty(baseDataKey))
            .map(taskDy -> taskDy.getDynamicObjectCollection(baseDataKey))
            .map(baseDataDys -> baseDataDys.stream()
                .map(baseDataDy -> baseDataDy.getLong("fbasedataid.id"))
                .collect(Collectors.toSet()))
            .orElseGet(LinkedHashSet::new);
    }

    /**
     * 按任务获取关联的保险项目信息
     *
     * @param taskIdAndRefItemIds key:任务id;value:任务关联的保险项目id
     * @param withCombineItem 是否包含合计项
     * @return key:任务id;value:排序后的保险项目信息
     */
    public static Map<Long, List<InsuredStandard>>
        getInsuranceItemInfoGroupByTask(final Map<Long, Collection<Long>> taskIdAndRefItemIds,
            final boolean withCombineItem) {
        // Null input gives an empty map. Items are always sorted by each task's display scheme
        // here, and with withCombineItem the enabled sum items are put in front of every task's
        // list.
        if (taskIdAndRefItemIds == null) {
            return new LinkedHashMap<>(0);
        }
        final Map<Long, List<InsuredStandard>> sortedInsuranceItemIdsByTask =
            SocialInsuranceCalHelper.getSortedInsuranceItemIdsByTask(taskIdAndRefItemIds,
                true);
        if (withCombineItem) {
            handleCombineItems(sortedInsuranceItemIdsByTask);
        }
        return sortedInsuranceItemIdsByTask;
    }

    /**
     * @return <任务id , 有序的关联项目, 该项目的主档id>
     */
    public static Map<Long, List<InsuredStandard>> getSortedInsuranceItemIdsByTask(
        final Map<Long, Collection<Long>> taskIdAndRefItemIds, final boolean needSortedByScheme) {
        // Loads item info once for the union of all tasks' item ids, treating null value
        // collections as empty. It then cuts that shared map per task, so no task costs an extra
        // item query.
        final Set<Long> allItemIds =
            taskIdAndRefItemIds.values().stream().flatMap(items -> Optional.ofNullable(items)
                .orElseGet(() -> new HashSet<>(0)).stream()).collect(Collectors.toSet());
        final Map<Long, InsuredStandard> sortedItemInfo =
            SocialInsuranceCalHelper.getItemInfo(allItemIds);
        final Map<Long, List<InsuredStandard>> sortedInsuranceItemIdsByTask =
            new LinkedHashMap<>(taskIdAndRefItemIds.size());
        taskIdAndRefItemIds.forEach((taskId, itemIds) -> {
            if (itemIds == null || itemIds.isEmpty()) {
                sortedInsuranceItemIdsByTask.put(taskId, new ArrayList<>(0));
                return;
            }
            // A Set is reused as is for fast contains checks; any other collection is copied,
            // which also drops duplicate ids.
            final Set<Long> tmpItemIds = itemIds instanceof Set ? (Set<Long>)itemIds : new HashSet<>(itemIds);
            final Map<Long, InsuredStandard> itemInfo = new LinkedHashMap<>(tmpItemIds.size());
            // Iterates the shared info map rather than the task's ids, so each task's items come
            // out in the order of the map from getItemInfo. Ids with no info are dropped silently.
            sortedItemInfo.values().stream()
                .filter(insuredStandard -> (insuredStandard != null)
                    && tmpItemIds.contains(insuredStandard.getInsuredItemId()))
                .forEach(
                    insuredStandard -> itemInfo.put(insuredStandard.getInsuredItemId(), insuredStandard));
            // Scheme sorting reorders the per-task map and may rename entries. The InsuredStandard
            // objects come from one shared map, so a renamed item shows the new name in every task
            // that holds it.
            if (needSortedByScheme) {
                SocialInsuranceCalHelper.sortItemByScheme(taskId, itemInfo);
            }
            sortedInsuranceItemIdsByTask.put(taskId, new ArrayList<>(itemInfo.values()));
        });
        return sortedInsuranceItemIdsByTask;
    }

    /**
     * @return 按顺序排序好的任务项目信息: key 保险项目pk id; value 项目和项目名称
     */
    public static Map<Long, InsuredStandard> getItemInfo(final Collection<Long> insuranceItemIds) {
        // A null collection returns an immutable empty map. Otherwise the lookup and its ordering
        // are left to InsuranceItemHelper.getInsuranceItemInfo, keyed by item id.
        if (insuranceItemIds == null) {
            return Collections.emptyMap();
        }
        return InsuranceItemHelper.getInsuranceItemInfo(Optional.of(insuranceItemIds));
    }

    /**
     * Does nothing when the task has no display scheme. Otherwise it rebuilds the map so items
     * listed in the scheme come first, in scheme order, with the scheme's non-null show name
     * applied; the remaining items follow in their old order.
     */
    public static void sortItemByScheme(final Long taskId, final Map<Long, InsuredStandard> itemInfo) {
        final Long displaySchId = DisplaySchemeService.getDisplaySchemaIdByTaskId(taskId);
        if (displaySchId != null) {
            final Map<Long, String> orderedItemIdAndShowNameMap =
                DisplaySchemeService.getDisplaySchemaInsuranceItemIdAndShowName(displaySchId);
            final Map<Long, InsuredStandard> tmpItemInfo =
                new LinkedHashMap<>(itemInfo.size());
            for (final Map.Entry<Long, String> entry : orderedItemIdAndShowNameMap.entrySet()) {
                final InsuredStandard insuredStandard = itemInfo.get(entry.getKey());
                if (insuredStandard != null) {
                    if (entry.getValue() != null) {
                        insuredStandard.setInsuredItemName(entry.getValue());
                    }
                    tmpItemInfo.put(insuredStandard.getInsuredItemId(), insuredStandard);
                }
            }
            // The putAll after the scheme loop appends items missing from the scheme and leaves
            // scheme entries in place, because a LinkedHashMap keeps the first insertion position
            // when a key is put again. Example: items {A,B,C} with scheme order [C,A] give C, A,
            // B. The caller's map is refilled in place because callers hold that reference.
            tmpItemInfo.putAll(itemInfo);
            itemInfo.clear();
            itemInfo.putAll(tmpItemInfo);
            tmpItemInfo.clear();
        }
    }

    /**
     * Prepends the same sum-item list to every task's list, so sum columns come before
     * insurance-item columns. The sum-item InsuredStandard objects are shared between all tasks,
     * and a null map is ignored.
     */
    private static void handleCombineItems(
        final Map<Long, List<InsuredStandard>> orderedInsuredItemGroupByTask) {
        if (orderedInsuredItemGroupByTask == null) {
            return;
        }
        final List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList();
        for (final Map.Entry<Long, List<InsuredStandard>> entry : orderedInsuredItemGroupByTask
            .entrySet()) {
            final List<InsuredStandard> dataList = new ArrayList<>(10);
            dataList.addAll(sumItemList);
            dataList.addAll(entry.getValue());
            entry.setValue(dataList);
        }
    }

    /**
     * 获取档案金额明细列表
     *
     * @param reportId 案件Id
     * @return ListShowParameter
     */
    public static ListShowParameter getSinsurGenDetailForm(final Long reportId) {
        // Opens the generation-detail list in a new main tab, filtered to rows whose
        // sinsurgenrecord is the given report, and passes the report id as reportId.
        final ListShowParameter showParameter = new ListShowParameter();
        final QFilter qFilter = new QFilter("sinsurgenrecord", "=", reportId);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hcsi_sinsurgendetail");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("reportId", reportId);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        return showParameter;
    }

    /**
     * 获取启动计算表单
     *
     * @return FormShowParameter
     */
    public static FormShowParameter getLaunchCalForm() {
        // Builds the modal launch-calculation form. When it closes, the task list plugin named in
        // the callback receives LAUNCHCAL_CALLBACK_ID, which tells this close apart from other
        // dialogs.
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_launchcalculate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(
            new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                SocialInsuranceCalHelper.LAUNCHCAL_CALLBACK_ID));
        return formShowParameter;
    }

    /**
     * 获取计算进度表单
     *
     * @return FormShowParameter
     */
    public static FormShowParameter getLoadingCalProgressForm(final String recordId,
        final boolean isLaunchCalculate) {
        // Builds the modal progress form for one calculation record. recordId is the key under
        // which cacheProgressInfoAndOpenFloatingBall stores progress, and the close callback
        // carries CAL_PROGRESS_CALLBACK_ID.
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_loadingcalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("recordId", recordId);
        formShowParameter.setCustomParam("isLaunchCalculate", isLaunchCalculate);
        formShowParameter.setCloseCallBack(
            new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList",
                SocialInsuranceCalHelper.CAL_PROGRESS_CALLBACK_ID));
        return formShowParameter;
    }

    /**
     * 追加启用、审核状态及数据状态过滤
     *
     * @param qFilter
     */
    public static void andStatusFilter(final QFilter qFilter) {
        // Adds three conditions to the caller's filter in place: enabled, audited status C, and
        // datastatus in VALID_DATA_STATUSES. Nothing is returned, so the same QFilter object must
        // be used afterwards.
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        final QFilter dataStatusFilter = new QFilter("datastatus", "in", VALID_DATA_STATUSES);
        qFilter.and(dataStatusFilter);
    }

    /**
     * 为每个方案生成方案Dto对象
     *
     * @param periodEndDate 期间结束日期
     * @param companyId 公司以及扩展维度ID
     * @return
     */
    public static PreCalCfgDTO getStandardDTOByOnePeriodAndOneWelfarePayer(final Date periodEndDate,
        final Long companyId) {
        // 根据公司id和公司及维度关联 获取标准数据
        final Map<Long, DynamicObject> stdBoIdMap =
            getStdBoIdAndStdVDyMap(periodEndDate, companyId);
        // Runs the chain for one payer and period end: standard versions valid on that date, then
        // their insurance types and item sets, then the parameter configurations of those types.
        // With no standard the DTO has an empty standard map, which getPreCalCfgDTOMap treats as
        // an error for that payer.
        final PreCalCfgDTO preCalCfgDTO = generateStandardDTO(stdBoIdMap.values());
        SocialInsuranceCalHelper.generateParamCFGDTO(preCalCfgDTO);
        preCalCfgDTO.setWelfarePayerId(companyId);
        return preCalCfgDTO;
    }

    /**
     * Starts from the standard boids referenced by the payer's company-reference row, each mapped
     * to null, then fills in the version valid on the period end date. Standards with no valid
     * version stay null and are removed. Example: boids {10,20} where only 10 has a version valid
     * on the date give {10 -> version}; the reference row's order is kept.
     */
    public static Map<Long, DynamicObject> getStdBoIdAndStdVDyMap(final Date periodEndDate,
        final Long companyId) {
        final Map<Long, DynamicObject> stdBoIdMap =
            getInsuranceStandardIdsInCompanyRefStandard(companyId, periodEndDate);
        if (stdBoIdMap.isEmpty()) {
            return Collections.emptyMap();
        }
        final DynamicObject[] stdVDys = getStdVDys(stdBoIdMap.keySet(), periodEndDate);
        if (HRArrayUtils.isEmpty(stdVDys)) {
            return Collections.emptyMap();
        }
        Arrays.stream(stdVDys)
            .forEach(stdVDy -> stdBoIdMap.put(stdVDy.getLong("boid"), stdVDy));
        stdBoIdMap.values().removeIf(Objects::isNull);
        return stdBoIdMap;
    }

    /**
     * Loads full standard-version objects whose boid is in the set and whose validity range covers
     * the date, audited and in an accepted data status. The iscurrentversion false condition
     * selects the dated version rows rather than the current record.
     */
    public static DynamicObject[] getStdVDys(final Collection<Long> stdBoIds, final Date periodEndDate) {
        final QFilter stdFilter = new QFilter("boid", "in", stdBoIds);
        getDateFilter(stdFilter, periodEndDate);
        stdFilter.and("iscurrentversion", "=", Boolean.FALSE);
        stdFilter.and("status", "=", "C");
        stdFilter.and("datastatus", "in", VALID_DATA_STATUSES);
        return STANDARD_HELPER.loadDynamicObjectArray(stdFilter.toArray());
    }

    /**
     * 获取公司及标准维度映射关系中标准id
     *
     * @param companyId
     * @return
     */
    private static Map<Long, DynamicObject>
        getInsuranceStandardIdsInCompanyRefStandard(final Long companyId, final Date periodEndDate) {
        // Only the first company-reference row returned is used; its mulsinsurstd rows give the
        // standard boids in row order.
        final DynamicObject[] companyRefStdDys =
            getCompanyRefStdDy(Collections.singletonList(companyId), periodEndDate);
        if (companyRefStdDys == null || companyRefStdDys.length == 0) {
            return Collections.emptyMap();
        }
        final DynamicObjectCollection mulStdDys = companyRefStdDys[0].getDynamicObjectCollection(
            "mulsinsurstd");
        final Map<Long, DynamicObject> stdBoIdMap = new LinkedHashMap<>(mulStdDys.size());
        mulStdDys
            .forEach(baseData -> stdBoIdMap.put(baseData.getLong("fbasedataid.id"), null));
        return stdBoIdMap;
    }

    /**
     * Queries company-to-standard reference versions for the given payers that are valid on the
     * date, enabled, audited and in an accepted data status. Only the payer id and the
     * mulsinsurstd collection are selected.
     */
    public static DynamicObject[] getCompanyRefStdDy(final Collection<Long> companyIds,
        final Date periodEndDate) {
        final QFilter refFilter = new QFilter("welfarepayer.id", "in", companyIds);
        getDateFilter(refFilter, periodEndDate);
        refFilter.and("iscurrentversion", "=", Boolean.FALSE);
        andStatusFilter(refFilter);
        return COMPANY_AND_DIM_REF_HELPER.query("welfarepayer.id,mulsinsurstd", refFilter.toArray());
    }

    // 对象比较大小时，生效日期要遵循精度为天的原则,生效日期等于周期结束日期或是周期结束日期之前的
    private static void getDateFilter(final QFilter filter, final Date endDate) {
        // A row matches when its start date bsed is on or before endDate and its end date bsled is
        // on or after it. A version running from the 1st to the 31st matches an end date of the
        // 31st but not one of the next day.
        filter.and("bsed", "<=", endDate);
        filter.and("bsled", ">=", endDate);
    }

    // 将时间截断到天
    public static Date getDayDate(final Date date) {
        // Uses the JVM's default time zone: 14:35:10.250 on a day becomes 00:00:00.000 of the same
        // day. The input must not be null.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 生成计算方案DTO对象
     *
     * @param sInsurStdvDys 保险标准版本
     */
    private static PreCalCfgDTO
        generateStandardDTO(final Collection<DynamicObject> sInsurStdvDys) {
        // Builds one InsuredStandardDTO per version, keyed by standard boid. Each insurance-type
        // row gets one table DTO holding the item ids reached through its dimension results. Every
        // type seen also gets an empty InsuredParamConfigDTO, which is how generateParamCFGDTO
        // learns which types to load configurations for.
        final PreCalCfgDTO preCalCfgDTO = new PreCalCfgDTO();
        final Map<Long, DynamicObject> stdDimRsInfo =
            SInsurFileStdHelper.getStdDimRsInfoFrom(sInsurStdvDys);
        for (final DynamicObject sinsurStdvDy : sInsurStdvDys) {
            final InsuredStandardDTO insuredStandardDTO = new InsuredStandardDTO();
            final Long stdvId = sinsurStdvDy.getLong("id");
            final Long stdId = sinsurStdvDy.getLong("boid");
            final Map<Long, InsuredStandardTableDTO> insuredStandardTableMap =
                Maps.newHashMapWithExpectedSize(16);
            final DynamicObjectCollection stdEntryEntity =
                sinsurStdvDy.getDynamicObjectCollection("stdentryentity");
            // 方案的一个类别维度，构造一个方案表DTO对象-SocialSchemeTable
            for (final DynamicObject typeDy : stdEntryEntity) {
                final InsuredStandardTableDTO insuredStandardTableDTO =
                    new InsuredStandardTableDTO();
                final Long insurTypeId = typeDy.getLong("insurtype.id");
                final String insurTypeName = typeDy.getString("insurtype.name");
                final Boolean isstddim = typeDy.getBoolean("isstddim");
                final Set<Long> insuredItemIdSet = getInsuranceItemIdsForOneStdAndOneInsurType(stdDimRsInfo, typeDy);
                insuredStandardTableDTO.setInsuredTypeId(insurTypeId);
                insuredStandardTableDTO.setInsuredTypeName(insurTypeName);
                insuredStandardTableDTO.setStandardDimension(isstddim);
                insuredStandardTableMap.put(insurTypeId, insuredStandardTableDTO);
                insuredStandardTableDTO.setInsuredItemIdSet(insuredItemIdSet);
                // If two standards share an insurance type, the later one puts a new empty
                // placeholder under the same key. No configuration data exists yet at this point,
                // so nothing is lost.
                preCalCfgDTO.getInsuredParamConfigMap().put(insurTypeId,
                        new InsuredParamConfigDTO());
            }
            // 方案中“版本"
            // 信息,id,name,一个方案对应一个方案Table，类别维度集合在这层持有，所以，类别维度也是按照类别维度分组
            insuredStandardDTO.setVid(stdvId);
            insuredStandardDTO.setId(stdId);
            insuredStandardDTO.setName(sinsurStdvDy.getString("name"));
            insuredStandardDTO.setInsuredStandardTableMap(insuredStandardTableMap);
            preCalCfgDTO.getInsuredStandardMap().put(stdId, insuredStandardDTO);
        }
        return preCalCfgDTO;
    }

    /**
     * Resolves each mulstddimrs row id through stdDimRsInfo and drops ids with no match. It then
     * collects the insuritem.id of every item row of the matching results into one set, so an item
     * used by several results appears once.
     */
    private static Set<Long> getInsuranceItemIdsForOneStdAndOneInsurType(final Map<Long, DynamicObject> stdDimRsInfo, final DynamicObject typeDy) {
        return typeDy.getDynamicObjectCollection("mulstddimrs").stream()
            .map(mulStdDimRsDy -> stdDimRsInfo.get(mulStdDimRsDy.getLong("fbasedataid_id")))
            .filter(Objects::nonNull).flatMap(stdDimRsDy -> stdDimRsDy.getDynamicObjectCollection("itementryentity").stream())
            .map(itemEntity -> itemEntity.getLong("insuritem.id")).collect(Collectors.toSet());
    }

    /**
     * 从数据库获取到的数据中构造出实体对象
     *
     * @param subentryentity
     *        子数据包
     */
    @Deprecated
    private static void getSubEntityInfoOfStd(final DynamicObjectCollection subentryentity,
        final HashBasedTable<Long, Long, Map<Long, StandardDimensionResultDTO>> dimensionResultTable,
        final Set<Long> insuredItemIdSet) {
        // Fills dimensionResultTable, keyed by register type and category, with a map of item id
        // to result, and records every item id in insuredItemIdSet. A missing item value leaves
        // the DTO's value unset. A later row for the same item in the same cell replaces the
        // earlier one.
        for (final DynamicObject itemDy : subentryentity) {
            final StandardDimensionResultDTO standardDimensionResultDTO =
                new StandardDimensionResultDTO();
            final Long registerTypeId = itemDy.getLong("registertype.id");
            final Long categoryId = itemDy.getLong("category.id");
            Map<Long, StandardDimensionResultDTO> itemIdStdDimensionMap =
                dimensionResultTable.get(registerTypeId, categoryId);
            if (itemIdStdDimensionMap == null) {
                itemIdStdDimensionMap = Maps.newHashMapWithExpectedSize(16);
            }
            final Long insurItemId = itemDy.getLong("insuritem.id");
            final Long itemPropId = itemDy.getLong("insuritem.insurancetypeattr.id");
            BigDecimal itemValue = null;
            final String itemValueStr = itemDy.getString("itemvalue");
            if (SITStringUtils.isNotEmpty(itemValueStr)) {
                itemValue = itemDy.getBigDecimal("itemvalue");
                // 比例转化为小数，如果是固定金额则不做处理
                if (InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId()
                    .equals(itemPropId)
                    || InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId()
                        .equals(itemPropId)) {
                    itemValue = itemValue.divide(BigDecimal.valueOf(100L));
                }
            }
            final String roundType = itemDy.getString("roundtype");
            standardDimensionResultDTO.setInsuredItemId(insurItemId);
            if (itemValue != null) {
                standardDimensionResultDTO.setItemValue(itemValue);
            }
            standardDimensionResultDTO.setRoundType(roundType);
            itemIdStdDimensionMap.put(insurItemId, standardDimensionResultDTO);
            dimensionResultTable.put(registerTypeId, categoryId, itemIdStdDimensionMap);
            insuredItemIdSet.add(insurItemId);
        }
    }

    /**
     * Loads the current, enabled, audited parameter configuration of each insurance type
     * registered by generateStandardDTO and fills that type's DTO. Types without a configuration
     * keep their empty placeholder, and an empty query result returns early with nothing changed.
     */
    public static void generateParamCFGDTO(final PreCalCfgDTO preCalCfgDTO) {
        final Set<Long> typeIds =
            preCalCfgDTO.getInsuredParamConfigMap().keySet();
        final HRBaseServiceHelper cfgHelper =
            new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        final QFilter cfgFilters = new QFilter("insurtype.id", "in", typeIds);
        cfgFilters.and("status", "=", "C");
        cfgFilters.and("enable", "=", "1");
        cfgFilters.and("iscurrentversion", "=", "1");
        final DynamicObject[] cfgDys = cfgHelper.loadDynamicObjectArray(cfgFilters.toArray());
        if (cfgDys == null || cfgDys.length == 0) {
            return;
        }
        for (final DynamicObject cfgDy : cfgDys) {
            final LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap =
                Maps.newLinkedHashMapWithExpectedSize(16);
            final Long insureTypeId = cfgDy.getLong("insurtype.id");
            final InsuredParamConfigDTO insuredParamConfigDTO =
                preCalCfgDTO.getInsuredParamConfigMap()
                    .computeIfAbsent(insureTypeId, key -> new InsuredParamConfigDTO());
            final Long insureCurrencyId = cfgDy.getLong("insurtype.currency.id");
            final DynamicObjectCollection rentryentity =
                cfgDy.getDynamicObjectCollection("rentryentity");
            final LinkedList<DynamicObject> resultDys = Lists.newLinkedList();
            final Map<Long, Long> propIdItemIdMap =
                Maps.newHashMapWithExpectedSize(16);
            // Builds the processing order in three passes: pay-base ceiling and floor items first,
            // then other fetched items, then calculated items. The order matters because the final
            // loop records fetched items as formula operands before any calculated item turns its
            // rule into a formula.
            for (final DynamicObject resultDy : rentryentity) {
                if (PAY_BASE_ITEM_PROP_ID_SET
                    .contains(resultDy.getLong("insuritem.insurancetypeattr.id"))) {
                    resultDys.add(resultDy);
                }
            }
            for (final DynamicObject resultDy : rentryentity) {
                final String dataSource = resultDy.getString("datasrc");
                if (PAY_BASE_ITEM_PROP_ID_SET
                    .contains(resultDy.getLong("insuritem.insurancetypeattr.id"))) {
                    continue;
                }
                if (DATA_SOURCE_FETCH_SET.contains(dataSource)) {
                    resultDys.add(resultDy);
                }
            }
            for (final DynamicObject resultDy : rentryentity) {
                final String dataSource = resultDy.getString("datasrc");
                if (DATA_SOURCE_CAL_SET.contains(dataSource)) {
                    resultDys.add(resultDy);
                }
            }
            for (final DynamicObject resultDy : resultDys) {
                final InsuredParamConfigResultDTO insuredParamConfigResultDTO =
                    new InsuredParamConfigResultDTO();
                final Long insureItemId = resultDy.getLong("insuritem.id");
                final Long insurancePropId = resultDy.getLong("insuritem.insurancetypeattr.id");
                final Long dataTypeId = resultDy.getLong("insuritem.datatype.id");
                final String dataSource = resultDy.getString("datasrc");
                final String calRule = resultDy.getString("calrule");
                final String calRuleStr;
                // Fetched items register themselves under their attribute id and get rule "0".
                // Calculated items are translated by getCalRuleStr using only the fetched items
                // registered so far in this configuration.
                if (DATA_SOURCE_FETCH_SET.contains(dataSource)) {
                    propIdItemIdMap.put(insurancePropId, insureItemId);
                    calRuleStr = "0";
                }
                else {
                    calRuleStr = getCalRuleStr(calRule, propIdItemIdMap);
                }
                insuredParamConfigResultDTO.setName(resultDy.getString("insuritem.name"));
                insuredParamConfigResultDTO.setInsuredItemId(insureItemId);
                insuredParamConfigResultDTO.setInsuranceProId(insurancePropId);
                insuredParamConfigResultDTO.setDataTypeId(dataTypeId);
                insuredParamConfigResultDTO.setDataSource(dataSource);
                insuredParamConfigResultDTO.setCalRule(calRuleStr);
                insuredParamConfigResultDTO
                    .setUseRoundType("1".equals(resultDy.getString("isuseroundtype")));
                // paramConfigResultMap is a LinkedHashMap keyed by item id, so the processing
                // order above becomes the order callers see. An item reached twice keeps its first
                // position and holds the later DTO.
                paramConfigResultMap.put(insureItemId, insuredParamConfigResultDTO);
            }
            insuredParamConfigDTO.setName(cfgDy.getString("name"));
            insuredParamConfigDTO.setInsuredTypeId(insureTypeId);
            insuredParamConfigDTO.setCurrencyId(insureCurrencyId);
            insuredParamConfigDTO.setParamConfigResultMap(paramConfigResultMap);
            // The configuration id is taken from sourcevid, not from the row id.
            insuredParamConfigDTO.setId(cfgDy.getLong("sourcevid"));
        }
    }

    /**
     * Turns a rule code into a formula over insurance-item ids. With employee base item 101,
     * employee rate item 102 and employee fixed item 103, PBASE_PRATE_PFIXED gives "101*102+103".
     * An operand whose attribute has no fetched item becomes 0, so the same rule without a fixed
     * item gives "101*102+0".
     */
    public static String getCalRuleStr(final String calRule, final Map<Long, Long> seqItemIdMap) {
        final StringBuilder strB = new StringBuilder();
        final Long personBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
                0L);
        final Long companyBase = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId(),
                0L);
        final Long personRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId(),
                0L);
        final Long companyRate = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId(),
                0L);
        final Long personFixed = seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_EMPLOYEE.getId(),
                0L);
        final Long companyFixed =
            seqItemIdMap.getOrDefault(InsurTypeAttrEnum.PAY_FIXED_OF_COMPANY.getId(), 0L);
        // Rule codes outside the six listed cases produce a single space instead of a formula.
        final CalRuleEnum calRuleEnum = CalRuleEnum.getEnumBySeq(calRule);
        switch (calRuleEnum) {
            case PBASE_PRATE_PFIXED:
                strB.append(personBase).append('*').append(personRate).append('+').append(personFixed);
                break;
            case CBASE_CRATE_CFIXED:
                strB.append(companyBase).append('*').append(companyRate).append('+').append(companyFixed);
                break;
            case PBASE_PRATE:
                strB.append(personBase).append('*').append(personRate);
                break;
            case CBASE_CRATE:
                strB.append(companyBase).append('*').append(companyRate);
                break;
            case PFIXED:
                strB.append(personFixed);
                break;
            case CFIXED:
                strB.append(companyFixed);
                break;
            default :
                strB.append(' ');
        }
        return strB.toString();
    }

    /**
     * 把明细与方案table缓存
     */
    public static void writeBatchFileAndStdOnCache(final ISITAppCache isitAppCache, final Map<String, CalTaskBatchDTO> batchIdBatchDTOMap,
        final Long taskId, final Collection<PreCalCfgDTO> preCalCfgDTOs) {
        // Stores the task's standard configurations under the task id and each batch under its
        // UUID, both as Base64-serialized strings in the same cache. The configurations are
        // wrapped in an ArrayList before serializing.
        isitAppCache.put(String.valueOf(taskId),
                SerializationUtils.serializeToBase64(new ArrayList<>(preCalCfgDTOs)));
        for (final Map.Entry<String, CalTaskBatchDTO> batchIdBatchDTOEntry : batchIdBatchDTOMap.entrySet()) {
            isitAppCache.put(batchIdBatchDTOEntry.getKey(), SerializationUtils
                    .serializeToBase64(batchIdBatchDTOEntry.getValue()));
        }
    }

    public static void cacheProgressInfoAndOpenFloatingBall(final String pageId, final String recordId,
            final int fileTotalAdd, final String opKey, final int taskNums) {
        // All progress state lives in the app cache for recordId: the operation key, the
        // floating-ball task id when one was opened, and a progress DTO under
        // CalTaskProgress_<recordId>. The DTO holds status 1, the start time, the task count and
        // the file total, and it is written last, after the floating ball exists.
        final ISITAppCache isitAppCache = SITAppCache.get(recordId);
        final CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(taskNums);
        progressInfo.setTotal(fileTotalAdd);
        progressInfo.setStatus(1);
        progressInfo.setStartTime(new Date());
        isitAppCache.put("opKey", opKey);
        final String floatingTaskId = openFloatingBall(pageId, fileTotalAdd, recordId);
        if (floatingTaskId != null) {
            isitAppCache.put("floatingTaskId", floatingTaskId);
        }
        // 缓存进度信息
        isitAppCache.put(String.format(Locale.ROOT, "CalTaskProgress_%s", recordId), progressInfo);
    }

    /**
     * Creates a background-task floating ball only when there is a page to attach it to and at
     * least one file. Otherwise it returns null and no floatingTaskId is cached.
     */
    private static String openFloatingBall(final String pageId, final int fileTotalAdd, final String recordId) {
        String floatingTaskId = null;
        if (pageId != null && fileTotalAdd > 0) {
            final Map<String, Object> params = new HashMap<>(2);
            params.put("recordId", recordId);
            floatingTaskId =
                    HRBackgroundTaskHelper.getInstance().createBaskgroundTask("sit_hcsi_calsocialdetail",
                            HCSIErrInfoEnum.CAL_PERSON_FLOATING_BALL_NAME.getErrInfo(), true, pageId, params);
        }
        return floatingTaskId;
    }

    /**
     * 用消息队列发布更新计算结果队列
     */
    public static void publishMsgByPublisher(final String recordId, final List<String> batchStrIds) {
        // Sends one message per batch id, carrying recordId and batchId. The try wraps the whole
        // loop, so the first failure is logged and rethrown to the caller, and the remaining
        // batches are not published.
        try {
            for (final String batchStrId : batchStrIds) {
                final Map<String, Object> param = new HashMap<>(3);
                param.put(RECORD_ID, recordId);
                param.put(BATCH_ID, batchStrId);
                // 消息队列发布方法
                BatchSocialCalPublisher.publishBatchCalMsg(param);
            }
        }
        catch (final Exception e) {
            log.error(MessageFormat.format("档案操作编号即recordId为{0}的批次出现异常", recordId), e);
            throw e;
        }
    }

    public static List<Long> getIdsBySelectedRows(final ListSelectedRowCollection selectedRows) {
        // Converts each primary key to Long through its string form; a key whose text is not a
        // number throws NumberFormatException.
        final Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        return Arrays.stream(primaryKeyValues).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
    }

    public static Map<Long, Long> genTaskIdReportIdMap(final Collection<DynamicObject> taskDys) {
        final Map<Long, Long> taskIdReportIdMap = Maps.newHashMapWithExpectedSize(taskDys.size());
        // Reserves all generation-record ids in one call and assigns them to tasks in iteration
        // order. A repeated task id replaces its earlier entry, so one reserved id is left without
        // a task.
        final long[] reportIds = DB.genLongIds("hcsi_sinsurgenrecord", taskDys.size());
        int index = 0;
        for (final DynamicObject taskDy : taskDys) {
            final long taskId = taskDy.getLong("id");
            final long reportId = reportIds[index];
            taskIdReportIdMap.put(taskId, reportId);
            index++;
        }
        return taskIdReportIdMap;
    }

    public static DynamicObject createReportByOneTask(final Long reportId, final DynamicObject calTaskDy,
        final Integer totalNum) {
        final DynamicObjectType genRecordType =
            EntityMetadataCache.getDataEntityType("hcsi_sinsurgenrecord");
        // Creates an unsaved generation record in state 0, with start and create time set to now,
        // the current user as creator and totalNum as file count; the caller saves it. The number
        // is the current time in milliseconds as text, so two records made in the same millisecond
        // get the same number.
        final DynamicObject calReportDy = (DynamicObject)genRecordType.createInstance();
        calReportDy.set("id", reportId);
        // 添加案件编号
        final String reportNumber = String.valueOf(System.currentTimeMillis());
        calReportDy.set("number", reportNumber);
        calReportDy.set("sinsurtask", calTaskDy);
        calReportDy.set("genstatus", "0");
        calReportDy.set("sinsurperiod", calTaskDy.getLong("sinsurperiod.id"));
        calReportDy.set("welfarepayer", calTaskDy.getLong("welfarepayer.id"));
        final Date currDate = new Date();
        calReportDy.set("starttime", currDate);
        calReportDy.set("createtime", currDate);
        calReportDy.set("creator", RequestContext.get().getCurrUserId());
        calReportDy.set("filecount", totalNum);
        return calReportDy;
    }

    public static boolean errorShowStyle(final IFormView view, final List<String> errorList, final int totalNum,
        final String operateName, final String title, final String color) {
        // With one item and one error it shows a notification: an error for "red", a tip for any
        // other color. With several items and at least one error it opens a result form listing
        // all messages. With no errors nothing is shown.
        if (totalNum == 1 && errorList.size() == 1) {
            if ("red".equals(color)) {
                view.showErrorNotification(errorList.get(0));
            }
            else {
                view.showTipNotification(errorList.get(0));
            }
        }
        else if (totalNum > 1 && errorList.size() >= 1) {
            final FormShowParameter parameters =
                SITShowFormServiceHelper.getOperationResultParameter(operateName, title, errorList);
            view.showForm(parameters);
        }
        // Returns false only when every item failed. Example: 3 items and 1 error return true
        // after showing the form; 3 items and 3 errors return false.
        return errorList.size() != totalNum;
    }

    /*
     * 批次信息
     */
    public static Map<String, CalTaskBatchDTO>
        getBatchIdBatchDTOMap(final Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap,
            final DynamicObject taskDy, final Long reportId, final List<String> batchStrIds,
            final Map<Long, Long> fileToWelfarePayerMap) {
        // Splits the file map into batches of TOTAL_BATCH_SIZE in map iteration order. Each batch
        // gets a fresh UUID, the task's period, the day-truncated period end date, the task id and
        // the report id, and each new batch id is appended to batchStrIds.
        final long periodId = taskDy.getLong("sinsurperiod.id");
        final long taskId = taskDy.getLong("id");
        final Date periodEndDate = getDayDate(taskDy.getDate("sinsurperiod.enddate"));
        final Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap =
            Maps.newHashMapWithExpectedSize(16);
        Map<Long, CalSocialDetailDTO> fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
        int count = 0;
        for (final Map.Entry<Long, CalSocialDetailDTO> fileIdDetailDTOEntry : fileIdAndDetailDtoMap
            .entrySet()) {

            // A batch closes on its last slot or on the last entry. With 4500 files, counts 1999
            // and 3999 close full batches of 2000 and count 4499 closes a batch of 500, three
            // batches in all. Exactly 2000 files give one batch, and an empty map gives none.
            final boolean beforeNewBatch = count % TOTAL_BATCH_SIZE == TOTAL_BATCH_SIZE - 1;
            final boolean onNewBatch = count % TOTAL_BATCH_SIZE == 0;
            final int bound = fileIdAndDetailDtoMap.size() - 1;
            final boolean onBound = count == bound;

            // A new map starts at every batch start, so each closed batch keeps its own map and
            // later entries never leak into it.
            if (onNewBatch) {
                fileDTOBatchMap = Maps.newHashMapWithExpectedSize(16);
            }

            fileDTOBatchMap.put(fileIdDetailDTOEntry.getKey(), fileIdDetailDTOEntry.getValue());

            if (onBound || beforeNewBatch) {
                // 创建每批次信息
                final String batchId = UUID.randomUUID().toString();
                final CalTaskBatchDTO calTaskBatchDTO = new CalTaskBatchDTO();
                calTaskBatchDTO.setBatchId(batchId);
                calTaskBatchDTO.setInsuredPeriodId(periodId);
                calTaskBatchDTO.setPeriodEndDate(periodEndDate);
                calTaskBatchDTO.setInsuredFileIdDetailMap(fileDTOBatchMap);
                calTaskBatchDTO.setSocialTaskId(taskId);
                calTaskBatchDTO.setReportId(reportId);
                batchIdBatchDTOForOneTaskMap.put(batchId, calTaskBatchDTO);
                batchStrIds.add(batchId);
            }
            count++;
        }
        return batchIdBatchDTOForOneTaskMap;
    }

    public static void viewCalReport(final IFormView view) {
        // Reads taskId from the current form's custom parameters and opens the generation-record
        // list, filtered to that task, in a new main tab.
        final Long taskId = (Long)view.getFormShowParameter().getCustomParam("taskId");
        final ListShowParameter reportShowParameter = new ListShowParameter();
        final QFilter reportFilter = new QFilter("sinsurtask.id", "in", taskId);
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.getListFilterParameter().getQFilters().add(reportFilter);
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(reportShowParameter);
    }

    public static void viewAllCalReport(final IFormView view) {
        // Opens the generation-record list for all tasks, with no filter of its own.
        final ListShowParameter reportShowParameter = new ListShowParameter();
        reportShowParameter.setBillFormId("hcsi_sinsurgenrecord");
        reportShowParameter.setFormId("bos_list");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(reportShowParameter);
    }

    public static DynamicObject[] getCurrentFileBoIdByOneWelfarePayer(final Set<Long> fileIds) {
        // Queries current file records by id that are enabled, audited and in an accepted data
        // status. Up to 50000 ids go in one query; above that they are split into chunks of 5000,
        // so 60000 ids take 12 queries. Null input returns an empty array.
        final List<Long> srcFileIds = fileIds == null ? new ArrayList<>(0) : new ArrayList<>(fileIds);
        final List<DynamicObject> currentFileList = new ArrayList<>(srcFileIds.size());
        final List<List<Long>> partition = srcFileIds.size() > 50000 ? Lists.partition(srcFileIds, 5000) : Collections.singletonList(srcFileIds);
        for (final List<Long> subFileIds : partition) {
            final QFilter sinsurFileFilter = new QFilter("id", "in", subFileIds);
            andStatusFilter(sinsurFileFilter);
            final String selectProps =
                "boid,person.personindexid,person.number,person.name,boid,sinsurstatus,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name";
            final DynamicObject[] subCurrentFileArray =
                SINSUR_FILE_HELPER.query(selectProps, sinsurFileFilter.toArray());
            if (subCurrentFileArray != null)
                currentFileList.addAll(Arrays.asList(subCurrentFileArray));
        }
        return currentFileList.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] queryHisFileByOnePeriodAndOneWelfarePayer(
            final Collection<Long> sinSurFileIds,
            final Date periodEndDate, final Set<Long> welfarePayerIdSet, QFilter authorizedDataRuleQFilter) {
        final List<DynamicObject> results = new ArrayList<>(10);
        // Above 5000 file boids the query runs once per chunk of 5000 and the results are joined.
        // A null or empty collection, or 5000 ids or fewer, falls through to a single query, where
        // null or empty means no boid restriction at all.
        if (sinSurFileIds != null && sinSurFileIds.size() > 0) {
            if (sinSurFileIds.size() > 5000) {
                final List<List<Long>> partition = Lists.partition(new ArrayList<>(sinSurFileIds), 5000);
                for (final List<Long> list : partition) {
                    final DynamicObject[] query = queryHisFileByOnePeriodAndOneWelfarePayer(periodEndDate, welfarePayerIdSet, authorizedDataRuleQFilter, list);
                    results.addAll(Arrays.asList(query));
                }
                return results.toArray(new DynamicObject[0]);
            }
        }
        return queryHisFileByOnePeriodAndOneWelfarePayer(periodEndDate, welfarePayerIdSet, authorizedDataRuleQFilter, sinSurFileIds);
    }

    private static DynamicObject[] queryHisFileByOnePeriodAndOneWelfarePayer(final Date periodEndDate,
            final Set<Long> welfarePayerIdSet, final QFilter authorizedDataRuleQFilter,
            final Collection<Long> sinSurFileIds) {
        // The payer column is chosen by isDependonOnTheoryPayer. The file must be a dated version
        // in normal insurance status, valid on the period end date, enabled, audited and within
        // the given data rule. If boids are given, it must also be one of them.
        final QFilter filter;
        if (SocialInsuranceCalHelper.isDependonOnTheoryPayer()) {
            filter = new QFilter("welfarepayertheory", "in", welfarePayerIdSet);
        }
        else {
            filter = new QFilter("welfarepayer", "in", welfarePayerIdSet);
        }
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("sinsurstatus", "=", "normal");
        if (sinSurFileIds != null && sinSurFileIds.size() > 0) {
            filter.and("boid", "in", sinSurFileIds);
        }
        filter.and(authorizedDataRuleQFilter);
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        return SINSUR_FILE_HELPER.query("id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name", filter.toArray());
    }

    public static Map<Long, CalSocialDetailDTO> updateTaskReportAndCalPerson(
            final DynamicObject taskDy, final Long reportId,
            final List<DynamicObject> fileVDys) {
        return updateTaskReportAndCalPerson(taskDy, reportId, fileVDys, null);
    }

    public static Map<Long, CalSocialDetailDTO> updateTaskReportAndCalPerson(
        final DynamicObject taskDy, final Long reportId,
        final List<DynamicObject> fileVDys, final QFilter extQFilter) {
        // Prepares a recalculation of one task. It keeps from fileVDys only the files whose person
        // rows may be recalculated and counts how many person rows will exist afterwards. It then
        // sets task and report state, and in one transaction removes adjustment data and person
        // rows and saves the task and the report. It returns the batch input keyed by file boid,
        // an empty map on save failure, or null.
        final Long taskId = taskDy.getLong("id");
        final QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskId);
        // 任务下计算人员的条数
        int totalNum = CAL_PERSON_HELPER.count("hcsi_calperson", detailFilter.toArray());
        // The task's total row count is taken before extQFilter and the permission filter are
        // added. From here on the filter selects only rows this user may delete, and the same
        // filter drives the delete in the transaction.
        detailFilter.and(extQFilter);
        // 人员明细权限过滤
        final QFilter authorizedDataRuleQFilter =
            SocialInsuranceCalHelper.getCalPersonAuthorizedDataQFilterByPermission("4715a0df000000ac");
        detailFilter.and(authorizedDataRuleQFilter);
        // Only rows in calculation status 0 or 1 are delete candidates; rows in status 2 are kept
        // and their files are not recalculated.
        detailFilter.and("calstatus", "in", new String[] { "0", "1"});
        final DynamicObjectCollection deleteDetails = CAL_PERSON_HELPER.queryOriginalCollection("id,sinsurfilev.boid",
            detailFilter.toArray());
        final Set<Long> canDeleteFileBoIds = deleteDetails.stream()
            .map(deleteDetail -> deleteDetail.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
        final int deleteNum = deleteDetails.size();

        final DynamicObject[] auditPersonDys = CAL_PERSON_HELPER.query(
            "sinsurfilev.boid,pushstatus,calstatus", new QFilter("sinsurtask.id", "=", taskId).toArray());
        // 推送状态
        final Set<String> pushStatusSet = new HashSet<>(64);
        // Starts with every given file version keyed by boid, the first one winning on duplicates,
        // and removes files as existing person rows rule them out.
        final Map<Long, DynamicObject> unauditedFilevForTask = fileVDys.stream()
            .collect(Collectors.toMap(fileVDy -> fileVDy.getLong("boid"), fileVDy -> fileVDy, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        Set<Long> sumFileBoIdsInPerson = new HashSet<>(64);
        if (auditPersonDys != null) {
            for (final DynamicObject personDy : auditPersonDys) {
                final String calStatus = personDy.getString("calstatus");
                final long fileBoId = personDy.getLong("sinsurfilev.boid");
                final String pushStatus = personDy.getString("pushstatus");
                sumFileBoIdsInPerson.add(fileBoId);
                // A status 2 row records its push status and blocks its file. A 0/1 row outside
                // the permitted delete set blocks its file, and so does a row in any other status.
                // A file with no person row at all stays in the queue as a new file.
                if ("2".equals(calStatus)) {
                    pushStatusSet.add(pushStatus);
                    unauditedFilevForTask.remove(fileBoId);
                }
                else if ("0".equals(calStatus) || "1".equals(calStatus)) {
                    if (!canDeleteFileBoIds.contains(fileBoId)) {
                        // 没有权限的档案需要从计算队列中删除
                        unauditedFilevForTask.remove(fileBoId);
                        continue;
                    }
                } else {
                    unauditedFilevForTask.remove(fileBoId);
                }
            }
        }
        // After the helper call below adds every remaining file boid, newFileIdSet equals the
        // queued files. Example: 10 person rows, 4 of them permitted and deletable, and fileVDys
        // covering those 4 plus 3 new files give 7 queued files and a new count of 10 + 7 - 4 =
        // 13.
        final Set<Long> newFileIdSet = new HashSet<>(unauditedFilevForTask.keySet());
        newFileIdSet.removeAll(sumFileBoIdsInPerson);
        // 任务上的社保主体
        updateCompanyOfTaskAndGetNewFileBoId(taskDy, unauditedFilevForTask.values(), newFileIdSet);
        final int addNum = unauditedFilevForTask.size();
        // 计算信息表 新增条数
        totalNum = (totalNum + newFileIdSet.size()) - deleteNum;
        // 任务表
        taskDy.set("personcount", totalNum);
        taskDy.set("modifier", RequestContext.get().getCurrUserId());
        taskDy.set("modifytime", new Date());
        // 日志表
        final DynamicObject reportDy = SocialInsuranceCalHelper.createReportByOneTask(reportId, taskDy, addNum);
        // 如果后续待计算的档案集合为空
        if (addNum == 0) {
            // With nothing to calculate, the record is finished at once with end time and
            // duration. The task becomes status 2 when it has any person row, and push status 2
            // only when every audited row reports pushed.
            reportDy.set("genstatus", "1");
            reportDy.set("endtime", new Date());
            reportDy.set("genduration",
                    getTimeStr(reportDy.getDate("starttime"), reportDy.getDate("endtime")));
            // 任务下存在人员，则状态为已审核
            if (auditPersonDys.length > 0) {
                taskDy.set("taskstatus", "2");
            }
            // 全部推送， 则更新为已推送
            if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                taskDy.set("pushstatus", "2");
            }
        } else {
            // 需要再次计算，则计算状态改成计算中，推送改为未推送
            taskDy.set("pushstatus", "0");
            taskDy.set("taskstatus", "0");
        }
        boolean saveSuccess = true;
        try (TXHandle txHandle = TX.required()) {
            try {
                // Deletable files that are not being recalculated lose their adjustment data for
                // this task; as in getCurrentFileBoIdByOneWelfarePayer, ids are chunked only above
                // 50000. The person rows selected by detailFilter are then deleted, including
                // those of files being recalculated.
                final List<Long> srcFileIds = new ArrayList<>(canDeleteFileBoIds);
                srcFileIds.removeAll(unauditedFilevForTask.keySet());
                final List<List<Long>> partition = srcFileIds.size() > 50000 ? Lists.partition(srcFileIds, 5000) : Collections.singletonList(srcFileIds);
                for (final List<Long> subFileIds : partition) {
                    // 4、删除历史的调整对应的档案
                    deleteAdjustData(taskDy, subFileIds);
                }
                // 1、批量删除 计算结果明细表
                CAL_PERSON_HELPER.deleteByFilter(detailFilter.toArray());
                // 2、更新任务表
                SINSURTASK_HELPER.saveOne(taskDy);
                // 3、新插入日志
                REPORT_HELPER.saveOne(reportDy);
            }
            catch (final Exception e) {
                // Any failure rolls back the adjustment deletes, the person deletes and both saves
                // together.
                txHandle.markRollback();
                log.error("SocialInsuranceCalHelper.updateTaskReportAndCalPerson: update failed, ", e);
                saveSuccess = false;
            }
        }
        final Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap =
            Maps.newHashMapWithExpectedSize(fileVDys.size());

        if (saveSuccess) {
            getFileIdDetailDTOFitTaskMap(unauditedFilevForTask.values(), fileIdDetailDTOFitTaskMap);
        }
        // 如果全是已审核数据，则不能重新计算
        if (deleteNum > 0 && fileIdDetailDTOFitTaskMap.isEmpty()) {
            return null;
        }

        // Null means deletable rows existed but nothing was queued or saving failed. An empty map
        // means there was nothing to delete and nothing to calculate.
        return fileIdDetailDTOFitTaskMap;
    }

    private static String localInvokeOperation(final String opKey, final DynamicObject entityData,
            final boolean skipCheckDataPermission, final Map<String, Object> extendTaskParamForSaveTask) {
        // Runs one operation locally on a single object with validators skipped. With
        // skipCheckDataPermission it also skips the data-permission check and sets the right flag.
        // The extend map, or an empty one, is passed Base64-serialized under SaveTaskExtendParams.
        final OperateOption option = OperateOption.create();
        // 设置忽略校验器的执行，优化性能
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        if (skipCheckDataPermission) {
            // 本地调用跳过数据权限校验
            option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
            // 设置有授权通过的key
            option.setVariableValue("ishasright", Boolean.TRUE.toString());
        }
        Map<String, Object> extendParams =
                extendTaskParamForSaveTask == null ? new HashMap<>(0) : extendTaskParamForSaveTask;
        option.setVariableValue("SaveTaskExtendParams",
                SerializationUtils.serializeToBase64(extendParams));
        final OperationResult opResult = new OperationServiceImpl().localInvokeOperation(opKey,
                new DynamicObject[] {entityData}, option);
        // All error and validation messages are joined without a separator. A non-null return
        // means failure and null means success, which is how checkAndCreateTask chains launch and
        // save.
        final List<String> messages = opResult.getAllErrorOrValidateInfo().stream()
            .map(IOperateInfo::getMessage).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(messages)) {
            final String errMsg = String.join("", messages);
            log.error("SocialInsuranceCalHelper.localInvokeOperation error: ", errMsg);
            return errMsg;
        }
        return null;
    }

    private static void deleteAdjustData(final DynamicObject taskDy, final List<Long> subFileIds) {
        // Deletes rows for the given files in this task from hcsi_sinsuradjdata, then renames the
        // same helper and deletes from hcsi_sinsuradjrec with the same filter.
        final QFilter adjDataFilter = new QFilter("sinsurfile", "in", subFileIds);
        adjDataFilter.and("sinsurtask", "=", taskDy.getLong("id"));
        final HRBaseServiceHelper adjHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        adjHelper.deleteByFilter(adjDataFilter.toArray());
        adjHelper.setEntityName("hcsi_sinsuradjrec");
        adjHelper.deleteByFilter(adjDataFilter.toArray());
    }

    private static Set<Long> updateCompanyOfTaskAndGetNewFileBoId(final DynamicObject taskDy, final Collection<DynamicObject> unauditedFilevForTask, final Set<Long> newFileIdSet) {
        // Adds each file's payer to the matching task multi-basedata field when it is not already
        // there, reading the payer from the file field chosen by getCompanyFieldForTaskAndFile. It
        // also adds each file boid to newFileIdSet. The task is changed only in memory; callers
        // save it.
        final Pair<String, String> companyFieldForTaskAndFile = SocialInsuranceCalHelper.getCompanyFieldForTaskAndFile();
        final DynamicObjectCollection welfarePayers = taskDy.getDynamicObjectCollection(companyFieldForTaskAndFile.getKey());
        final Set<Long> welfarePayerIdSet = welfarePayers.stream()
            .map(welfarePayer -> welfarePayer.getLong("fbasedataid_id")).collect(Collectors.toSet());
        for (final DynamicObject file : unauditedFilevForTask) {
            final Long welfarePayerId = file.getLong(companyFieldForTaskAndFile.getValue());
            // Set.add returns false for a payer already present, so each payer is added to the
            // collection once.
            if (welfarePayerIdSet.add(welfarePayerId)) {
                welfarePayers.addNew().set("fbasedataid_id", welfarePayerId);
            }
            newFileIdSet.add(file.getLong("boid"));
        }
        return welfarePayerIdSet;
    }

    public static Map<Long, CalSocialDetailDTO> updateCalPersonAndTaskAndReport(
            final DynamicObject taskDy, final Long reportId,
            final List<DynamicObject> fileVDys) {
        // Recalculates only the given file versions. Their payers are added to the task, the task
        // is reset to status 0 and unpushed, and only the person rows of these files are deleted
        // before the task and report are saved in one transaction. Unlike
        // updateTaskReportAndCalPerson there is no permission or status filtering, so every given
        // file is queued.
        final Set<Long> updateFileBoIds = new HashSet<>(fileVDys.size());

        updateCompanyOfTaskAndGetNewFileBoId(taskDy, fileVDys, updateFileBoIds);
        final int addNum = fileVDys.size();
        // 日志表
        final DynamicObject reportDy = SocialInsuranceCalHelper.createReportByOneTask(reportId, taskDy, addNum);
        // 需要再次重算，则计算状态改成计算中，推送改为未推送
        taskDy.set("pushstatus", "0");
        taskDy.set("taskstatus", "0");
        // The filter is built after the helper call, so updateFileBoIds already holds every file
        // boid.
        final QFilter calPersonFilter = getUpdateCalPersonFilter(taskDy, updateFileBoIds);
        boolean saveSuccess = true;
        try (TXHandle txHandle = TX.required()) {
            try {
                // 1、批量删除 计算结果明细表
                CAL_PERSON_HELPER.deleteByFilter(calPersonFilter.toArray());
                // 2、更新任务表
                SINSURTASK_HELPER.saveOne(taskDy);
                // 3、新插入日志
                REPORT_HELPER.saveOne(reportDy);
            }
            catch (final Exception e) {
                txHandle.markRollback();
                log.error("SocialInsuranceCalHelper.updateCalPersonAndTaskAndReport: update failed, ", e);
                saveSuccess = false;
            }
        }
        final Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap =
            Maps.newHashMapWithExpectedSize(fileVDys.size());
        if (saveSuccess) {
            getFileIdDetailDTOFitTaskMap(fileVDys, fileIdDetailDTOFitTaskMap);
        }
        return fileIdDetailDTOFitTaskMap;
    }

    private static void getFileIdDetailDTOFitTaskMap(final Collection<DynamicObject> unauditedFilevForTask, final Map<Long, CalSocialDetailDTO> fileIdDetailDTOFitTaskMap) {
        // Maps each file boid to a DTO holding the version id and its welfarepayer.id; a later
        // version of the same boid replaces the earlier one.
        for (final DynamicObject filevDy : unauditedFilevForTask) {
            final Long fileId = filevDy.getLong("boid");
            final Long filevId = filevDy.getLong("id");
            final CalSocialDetailDTO calSocialDetailDTO =
                new CalSocialDetailDTO(filevId, filevDy.getLong("welfarepayer.id"));
            fileIdDetailDTOFitTaskMap.put(fileId, calSocialDetailDTO);
        }
    }

    /**
     * 生成更新计算人员得过滤条件
     * @param taskDy
     * @param updateFileBoIds
     * @return
     */
    private static QFilter getUpdateCalPersonFilter(final DynamicObject taskDy, final Set<Long> updateFileBoIds) {
        // Selects the person rows of this task whose file version belongs to one of the given
        // files.
        final QFilter detailFilter = new QFilter("sinsurtask.id", "=", taskDy.getLong("id"));
        detailFilter.and("sinsurfilev.boid", "in", updateFileBoIds);
        return detailFilter;
    }

    /**
     * 获得重算任务和计算人员表对应的社保主体信息
     * @return <任务上的社保主体字段, 档案上的社保主体id字段>
     */
    public static Pair<String, String> getCompanyFieldForTaskAndFile() {
        // Returns, as key, the task multi-basedata field that holds payers and, as value, the file
        // field to read the payer id from. The pair depends on the salary parameter read by
        // isDependonOnTheoryPayer, so both field names should be taken from this method together.
        String welfarePayerKeyForTask;
        String welfarePayerIdKeyForFile;
        if (SocialInsuranceCalHelper.isDependonOnTheoryPayer()) {
            // 理论社保主体
            welfarePayerIdKeyForFile = "welfarepayertheory.id";
            welfarePayerKeyForTask = "theorywelfarepayer";
        }
        else {
            welfarePayerIdKeyForFile = "welfarepayer.id";
            // 实际社保主体
            welfarePayerKeyForTask = "actualwelfarepayer";
        }
        return new Pair<>(welfarePayerKeyForTask, welfarePayerIdKeyForFile);
    }

    /**
     * 更新任务上的保险项目和社保主体
     * @param stockDataNum 任务上的存量数据条数
     */
    public static void updateCompanyInsuranceItemBy(final DynamicObject sinsurTaskDy,
        final Set<Long> newCompanyIds, final int stockDataNum) {
        // A null or empty task is ignored. When the task has more than 2000 existing rows it is
        // saved as it is, without scanning person rows.
        if (HRObjectUtils.isEmpty(sinsurTaskDy)) {
            return;
        }
        if (stockDataNum > 2000) {
            SINSURTASK_HELPER.saveOne(sinsurTaskDy);
            return;
        }
        final long taskId = sinsurTaskDy.getLong("id");
        // 获取任务中项目
        final Set<Long> itemIds = new HashSet<>(16);
        // Collects distinct insurance-item ids from the task's person entry rows with plain SQL on
        // the sit route; a zero id means no item and is skipped.
        String selectSql =
            "SELECT DISTINCT T1.FINSURANCEITEMID itemid FROM T_HCSI_CALPERSONENTRY T1 INNER JOIN T_HCSI_CALPERSON T2 ON T1.FID = T2.FID AND T2.FSINSURTASKID = ?";
        try (DataSet dataSet = HRDBUtil.queryDataSet(
            "SinsurCalPersonResultUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql,
            new Object[] {taskId})) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long insuranceItemId = row.getLong("itemid");
                if (!Long.valueOf(0L).equals(insuranceItemId)) {
                    itemIds.add(insuranceItemId);
                }
            }
        }

        // When given, the caller's set is reused and receives every payer found below, so the
        // caller's set is modified.
        Set<Long> sumCompanyIds = newCompanyIds;
        if (sumCompanyIds == null) {
            sumCompanyIds = new HashSet<>(16);
        }
        // The column is one of two fixed names picked by the flag, so the concatenated SQL never
        // contains caller text; the task id is bound as a parameter.
        final String companyField =
            isDependonOnTheoryPayer() ? "FWELFAREPAYERTHEORYID" : "FWELFAREPAYERID";
        selectSql =
            "SELECT DISTINCT T1." + companyField
                + " companyid FROM T_HCSI_SINSURFILE T1 INNER JOIN T_HCSI_CALPERSON T2 ON T1.FID = T2.FSINSURFILEVID AND T2.FSINSURTASKID = ?";
        try (DataSet dataSet = HRDBUtil.queryDataSet(
            "SinsurCalPersonResultUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql,
            new Object[] {taskId})) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long companyId = row.getLong("companyid");
                if (!Long.valueOf(0L).equals(companyId)) {
                    sumCompanyIds.add(companyId);
                }
            }
        }
        // The item list is replaced with the scanned items, so items no longer used by any person
        // row drop off the task. The payer list becomes the union of the given payers and the
        // scanned ones.
        addTaskMulBaseData(sinsurTaskDy, "mulinsuranceitem", itemIds);
        final Pair<String, String> companyFieldForTaskAndFile =
            getCompanyFieldForTaskAndFile();
        addTaskMulBaseData(sinsurTaskDy, companyFieldForTaskAndFile.getKey(), sumCompanyIds);
        SINSURTASK_HELPER.saveOne(sinsurTaskDy);
    }

    private static void addTaskMulBaseData(final DynamicObject sinsurTaskDy, final String fieldKey,
        final Set<Long> mulPkIds) {
        // Clears the multi-basedata collection, then adds one row per id; an empty set leaves the
        // field empty.
        final DynamicObjectCollection sinsurItemDys =
            sinsurTaskDy.getDynamicObjectCollection(fieldKey);
        sinsurItemDys.clear();
        mulPkIds.forEach(mulPkId -> sinsurItemDys.addNew().set("fbasedataid_id", mulPkId));
    }

    /**
     * Splits the files into batches, caches the batches and the task's standard configurations,
     * and returns the new batch ids in creation order for publishMsgByPublisher. Caching must
     * finish before publishing, since consumers look batches up by id.
     */
    public static List<String> writeCache(final ISITAppCache isitAppCache, final Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap,
        final Collection<PreCalCfgDTO> preCalCfgDTOs, final DynamicObject taskDy, final Long reportId, final Map<Long, Long> taskToFileToWelfarePayerMap) {
        // 批次ID
        final List<String> batchStrIds = Lists.newArrayListWithExpectedSize(10);
        // 批次ID和批次信息
        final Map<String, CalTaskBatchDTO> batchIdBatchDTOForOneTaskMap =
            SocialInsuranceCalHelper.getBatchIdBatchDTOMap(fileIdAndDetailDtoMap, taskDy,
                reportId, batchStrIds, taskToFileToWelfarePayerMap);

        SocialInsuranceCalHelper.writeBatchFileAndStdOnCache(isitAppCache,
            batchIdBatchDTOForOneTaskMap, taskDy.getLong("id"), preCalCfgDTOs);
        return batchStrIds;
    }

    // 初始化计算用时
    public static String getTimeStr(final Date calStartTime, final Date calEndTime) {
        // Formats the span between two dates as days, hours, minutes and seconds with localized
        // unit names. Either date being null, or the end falling before the start, gives an empty
        // string.
        if (calStartTime == null || calEndTime == null) {
            return "";
        }
        final long diff = calEndTime.getTime() - calStartTime.getTime();
        if (diff < 0) {
            return "";
        }
        // Example: 90061000 ms gives day 1, hour 1, min 1 and sd 1, printed as 1天1小时1分钟1秒 with the
        // default resources. Days print when non-zero, hours and minutes only when positive, and
        // seconds always, so 0 ms prints 0秒; milliseconds are dropped.
        final long nd = 1000 * 24 * 60 * 60;
        final long nh = 1000 * 60 * 60;
        final long nm = 1000 * 60;
        final long day = diff / nd;
        final long hour = diff / nh - day * 24;
        final long min = diff / nm - day * 24 * 60 - hour * 60;
        final long sd = diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60;
        final StringBuilder sb = new StringBuilder();
        if (day != 0) {
            sb.append(day)
                .append(
                    ResManager.loadKDString("天", "SocialInsuranceCalHelper_20", "sit-hcsi-business"));
        }
        if (hour > 0) {
            sb.append(hour)
                .append(ResManager.loadKDString("小时", "SocialInsuranceCalHelper_21", "sit-hcsi-business"));
        }
        if (min > 0) {
            sb.append(min)
                .append(ResManager.loadKDString("分钟", "SocialInsuranceCalHelper_22", "sit-hcsi-business"));
        }
        sb.append(sd).append(ResManager.loadKDString("秒", "SocialInsuranceCalHelper_23", "sit-hcsi-business"));
        return sb.toString();
    }

    /**
     * 用于主社保单位的过滤
     *
     * @param param ListShowParameter
     * @param entityName 实体名称
     */
    public static void setWelfarePayerF7Filter(final ListShowParameter param,
            final String entityName) {
        // Variant without an operation key. The filter comes from AuthorizedQFilterHelper and is
        // set as the list parameter's filter.
        setWelfarePayerF7Filter(param, entityName, null);
    }

    public static void setWelfarePayerF7Filter(final ListShowParameter param,
        final String entityName, final String opKey) {
        final QFilter qFilter =
            AuthorizedQFilterHelper.welfarePayerDataAuthFilter(entityName, opKey);
        param.getListFilterParameter().setFilter(qFilter);
    }

    public static QFilter welfarePayerDataAuthFilter(final String entityName) {
        return AuthorizedQFilterHelper.welfarePayerDataAuthFilter(entityName, null);
    }

    /**
     * Data-rule filter for calculation persons under the given operation key.
     */
    public static QFilter getCalPersonAuthorizedDataRuleQFilter(final String opKey) {
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_calperson",
                opKey);
    }

    /**
     * Permission-item variant for calculation persons:
     * AuthorizedQFilterHelper.getAuthorizedQFilter turns the list of data rules into one filter.
     */
    public static QFilter getCalPersonAuthorizedDataQFilterByPermission(final String permItemId) {
        return AuthorizedQFilterHelper.getAuthorizedQFilter(SITPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", "hcsi_calperson", permItemId));
    }

    /**
     * 获取算税任务的权限过滤器
     *
     * @param opKey
     * @return 权限过滤器
     */
    public static QFilter getCalTaskAuthorizedDataRuleQFilter(final String opKey) {
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_sinsurtask",
                opKey);
    }

    /**
     * 获取对应模型的业务主键的权限过滤器
     *
     * @param entityNumber 模型名称
     * @return 权限过滤器
     */
    public static QFilter getAuthorizedDataRuleQFilterOf(final String entityNumber, final String calType) {
        // Starts with an always-true 1=1 filter, so other entities, or calc types other than 2 and
        // 4, get no restriction. For files and persons with those types, each returned data rule
        // is ANDed in. A null rule list turns the result into 1!=1, which matches nothing.
        QFilter authorizedDataRuleQFilter = new QFilter("1", "=", 1);
        final boolean needGetAuthorizedDataRuleQFilter = ("hcsi_sinsurfile".equals(entityNumber)
                || "hcsi_calperson".equals(entityNumber)) && ("2".equals(calType) || "4".equals(calType));
        if (needGetAuthorizedDataRuleQFilter) {
            final List<QFilter> authorizedDataRuleQFilters =
                    SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77", entityNumber, "47150e89000000ac");
            if (authorizedDataRuleQFilters == null) {
                authorizedDataRuleQFilter = new QFilter("1", "!=", 1);
            } else {
                for (final QFilter filter : authorizedDataRuleQFilters) {
                    authorizedDataRuleQFilter.and(filter);
                }
            }
        }
        return authorizedDataRuleQFilter;
    }

    public static List<InsuredStandard> getInsuredSumItemList(final QFilter filter) {
        // Same conversion as the no-argument version, but for the sum items matched by the
        // caller's filter.
        final List<InsuredSumItem> sumItemList = getSumItemList(filter);
        final List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (final InsuredSumItem sumItem : sumItemList) {
            final InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(),
                    sumItem.getSumItemName(), sumItem.getDataTypeId(), "2");
            standard.setType("2");
            standardList.add(standard);
        }
        return standardList;
    }

    /**
     * Wraps each enabled, audited, current sum item as an InsuredStandard of type 2 with the
     * AMOUNT data type; getColumnKey turns these into s-prefixed column keys.
     */
    public static List<InsuredStandard> getInsuredSumItemList() {
        final List<InsuredSumItem> sumItemList = SocialInsuranceCalHelper.assembleSumItemList();
        final List<InsuredStandard> standardList = new ArrayList<>(sumItemList.size());
        for (final InsuredSumItem sumItem : sumItemList) {
            final InsuredStandard standard = new InsuredStandard(sumItem.getSumItemId(),
                    sumItem.getSumItemName(), sumItem.getDataTypeId(), "2");
            standard.setType("2");
            standardList.add(standard);
        }
        return standardList;
    }

    public static List<InsuredSumItem> assembleSumItemList() {
        // Filter for enabled, audited, current-version sum items.
        final QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "1");
        return getSumItemList(filter);
    }

    public static List<InsuredSumItem> getSumItemList(final QFilter filter) {
        final List<InsuredSumItem> sumItemList = Lists.newArrayListWithExpectedSize(10);
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sumitem");
        // Rows come ordered by index ascending, which is the order of the sum columns. The item
        // ids of each sum item are read from its entryentity rows; a sum item without rows gets an
        // empty list and always sums to zero.
        final DynamicObject[] objects = helper.query("id,number,name,insuranceitem.id,index", new QFilter[] {filter},
                "index asc");
        if (objects == null || objects.length == 0) {
            return new ArrayList<>(0);
        }
        for (final DynamicObject object : objects) {
            final long itemId = object.getLong("id");
            final String itemName = object.getString("name");
            final DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            List<Long> insuranceItemIdList = new ArrayList<>(10);
            if (entryentity != null && entryentity.size() > 0) {
                insuranceItemIdList = entryentity.stream().map(single -> single.getLong("insuranceitem.id"))
                        .collect(Collectors.toList());
            }
            // Every sum item is typed as AMOUNT, whatever its member items are.
            final InsuredSumItem insuredSumItem =
                    new InsuredSumItem(itemId, itemName, insuranceItemIdList, SitDataTypeEnum.AMOUNT.getId());
            sumItemList.add(insuredSumItem);
        }
        return sumItemList;
    }

    @SuppressWarnings("unchecked")
    public static void assembleSumItemData(final List<InsuredSumItem> sumItemList, final Map<String, Object> detailMap,
            final DynamicObject detailDy,
            final DynamicObjectCollection resultCol, final String type) {
        // Does nothing when there are no result rows or no sum items.
        if (SITListUtil.isEmpty(resultCol)) {
            return;
        }
        if (sumItemList.isEmpty()) {
            return;
        }
        // Both maps use Collectors.toMap without a merge function, so a repeated sum-item id, or
        // two result rows for the same insurance item, throws IllegalStateException.
        final Map<Long, List<Long>> sumItemEntryMap = sumItemList.stream()
                .collect(Collectors.toMap(InsuredSumItem::getSumItemId, InsuredSumItem::getItemIdList));
        final Map<Long, DynamicObject> resultMap = resultCol.stream()
                .collect(Collectors.toMap(key -> key.getLong("insuranceitem.id"), Function.identity()));
        for (final Map.Entry<Long, List<Long>> entry : sumItemEntryMap.entrySet()) {
            final Long sumItemId = entry.getKey();
            BigDecimal value = BigDecimal.ZERO;
            final List<Long> insuranceItemIdList = entry.getValue();
            for (final Long itemId : insuranceItemIdList) {
                final DynamicObject itemObj = resultMap.get(itemId);
                // Rows flagged isnull and blank amounts add nothing. Example: member amounts
                // 10.004 and 5.5 sum to 15.504, which is stored as 15.50 after half-up rounding to
                // two places.
                if (itemObj != null && !itemObj.getBoolean("isnull")) {
                    final String singleValue = itemObj.getString("amountvalue");
                    if (SITStringUtils.isNotEmpty(singleValue)) {
                        value = value.add(new BigDecimal(singleValue));
                    }
                }
            }
            if (SITStringUtils.equals("1", type)) {
                // Type "1" writes the sum into the detail object's s<id> property, which must
                // exist on its type. Any other type writes into detailMap under the same key.
                detailDy.set("s" + sumItemId, value.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                detailMap.put("s" + sumItemId, value.setScale(2, BigDecimal.ROUND_HALF_UP));
            }

        }
    }

    public static List<InsuredStandard> queryInsuredItemByIds(final List<Long> insureItemIds) {
        // Null or empty ids return an empty list without querying.
        if (insureItemIds == null || insureItemIds.isEmpty()) {
            return new ArrayList<>(0);
        }

        final QFilter filter = new QFilter("id", "in", insureItemIds);
        return getInsureItemData(filter);
    }

    public static List<InsuredStandard> getInsureItemData(final QFilter filter) {
        final List<InsuredStandard> result = Lists.newArrayListWithExpectedSize(10);
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        // Each item becomes an InsuredStandard of type 1. Its scale is the currency's amount
        // precision for AMOUNT items and the item's data precision otherwise.
        final DynamicObject[] itemDys = helper.query(
            "id, name, datatype.id, dataprecision.scale,group.currency.amtprecision", new QFilter[] {filter});
        for (final DynamicObject itemDy : itemDys) {
            final InsuredStandard insuredStandard =
                new InsuredStandard(itemDy.getLong("id"), itemDy.getString("name"),
                    itemDy.getLong("datatype.id"), "1");
            if (SitDataTypeEnum.AMOUNT.getId() == itemDy.getLong("datatype.id")) {
                insuredStandard.setScale(itemDy.getInt("group.currency.amtprecision"));
            }
            else {
                insuredStandard.setScale(itemDy.getInt("dataprecision.scale"));
            }
            result.add(insuredStandard);
        }
        return result;
    }

    public static List<DynamicObject> getInsureItemDyObjList(final List<Long> insureItemIds) {
        // Returns raw item rows with data type, precision and rounding ids; a null collection is
        // replaced with an empty list.
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        final QFilter filter = new QFilter("id", "in", insureItemIds);
        final DynamicObjectCollection insuranceItemDys =
            helper.queryOriginalCollection("id, name, datatype.id, dataprecision.scale,dataround.id",
                new QFilter[] {filter});
        if (insuranceItemDys == null) {
            return new ArrayList<>(0);
        }
        return insuranceItemDys;
    }

    public static QFilter getDataRuleQFilter(String permitId) {
        // A blank permission item falls back to a fixed default. Starting from an always-true
        // filter, it limits org.id to the permitted organizations unless the user has all of them,
        // then ANDs every data rule returned for calculation persons.
        if (StringUtils.isEmpty(permitId)) {
            permitId = "47150e89000000ac";
        }
        final QFilter qFilter = new QFilter("1", "=", 1);
        final HasPermOrgResult permOrgs =
            SITPermissionServiceHelper.getPermOrgs("31", "2AXKDRPJUQ77", "hcsi_calperson",
                permitId);
        // 组织
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org.id", "in", permOrgs.getHasPermOrgs());
        }
        // 数据权限
        final List<QFilter> qFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("2AXKDRPJUQ77",
                "hcsi_calperson", permitId);
        if (qFilters != null) {
            qFilters.forEach(qFilter::and);
        }
        return qFilter;
    }

    /**
     * True only when the option exists and its batchop_completed variable parses as true; a
     * missing variable defaults to false.
     */
    public static boolean isBatchOpCompleted(OperateOption option) {
        return option != null && Boolean.parseBoolean(option.getVariableValue("batchop_completed", String.valueOf(false)));
    }

    public static void removeSecondDeleteBatchKey(FormOperate formOperate, Collection<String> opKeys) {
        // Acts only for operations whose key is in opKeys. It then removes the isBatchOpCompleted
        // variable from the operation's option and keeps the other variables.
        if (formOperate == null || !opKeys.contains(formOperate.getOperateKey())) {
            return;
        }
        Map<String, String> variables = formOperate.getOption().getVariables();
        if (variables != null) {
            variables.remove(SocialInsuranceCalHelper.IS_SECOND_DELETE_BATCH);
        }
    }

    public static List<Long> getAllChineseWelfareTypeIdList() {
        // Passes null ids, so every enabled, audited welfare type of the fixed country id is
        // returned.
        return getChineseWelfareTypeIdList(null);
    }

    public static List<Long> getChineseWelfareTypeIdList(final Collection<Long> ids) {
        // A null or empty id collection leaves out the id condition instead of matching nothing.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        QFilter filter = new QFilter("country.id", "=", 1000001L);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if (!CollectionUtils.isEmpty(ids)) {
            filter.and(new QFilter("id", "in", ids));
        }
        DynamicObject[] welfareTypes = helper.queryOriginalArray("id", new QFilter[] {filter});
        return Arrays.stream(welfareTypes).map(welfareType -> welfareType.getLong("id")).collect(Collectors.toList());
    }

    public static boolean checkWelfareTypeOverlap(
            Set<Long> welfareTypeIdSet,
            DynamicObjectCollection usedWelfareTypes,
            StringBuilder messageBuilder) {
        // Checks every used type, not just the first, so messageBuilder collects the names of all
        // overlapping types separated by '、'. A null builder only skips the names.
        boolean isOverlap = false;
        for (DynamicObject welfaretype : usedWelfareTypes) {
            if (welfareTypeIdSet.contains(welfaretype.getLong("fbasedataid.id"))) {
                if (messageBuilder != null) {
                    if (messageBuilder.length() > 0) {
                        messageBuilder.append('、');
                    }
                    messageBuilder.append(welfaretype.getString("fbasedataid.name"));
                }
                isOverlap = true;
            }
        }
        return isOverlap;
    }

    public static Map<Long, Set<Long>> getInsuredItemForTsak(Set<Long> taskIdSet) {
        // Returns the insurance items of each task's welfare types, using an app cache keyed by
        // task id. Cached tasks are served directly. The others are loaded, their welfare types
        // resolved to items through each item's group, and the union stored back in the cache.
        Map<Long, Set<Long>> insuredItemMap = new HashMap<>(taskIdSet.size());
        Set<Long> targetTaskIdSet = new HashSet<>(taskIdSet.size());
        ISITAppCache appCache = SITAppCache.get("insuredItemForTask");
        for (Long taskId : taskIdSet) {
            Set<Long> cacheInsuredItemIdSet = appCache.get(String.valueOf(taskId), Set.class);
            if (cacheInsuredItemIdSet != null) {
                Set<Long> insuredItemIdSet = new HashSet<>(cacheInsuredItemIdSet.size());
                // Cached ids can be Integer, so they are widened to long; any other value is cast
                // to Long.
                for (Object itemId : cacheInsuredItemIdSet) {
                    if (itemId instanceof Integer) {
                        insuredItemIdSet.add(((Integer)itemId).longValue());
                    } else {
                        insuredItemIdSet.add((Long)itemId);
                    }
                }
                insuredItemMap.put(taskId, insuredItemIdSet);
            } else {
                targetTaskIdSet.add(taskId);
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject[] insuranceTaskDys = helper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", "in", targetTaskIdSet)
        });
        if (insuranceTaskDys == null || insuranceTaskDys.length == 0) {
            return insuredItemMap;
        }

        // 不能过滤任务的多福利类型为空的情况，否则后续缓存无法更新。
        Set<Long> welfareTypeIdSet = new HashSet<>(16);
        Map<Long, Set<Long>> taskToWelfareTypeMap = new HashMap<>(insuranceTaskDys.length);
        for (DynamicObject insuranceTaskDy : insuranceTaskDys) {
            Set<Long> idSet = insuranceTaskDy.getDynamicObjectCollection("welfaretype").stream()
                    .map(welfareType -> welfareType.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            // A task without welfare types is cached with an empty set and left out of the result.
            // A later call then finds that cached empty set and returns it for the task.
            if (CollectionUtils.isNotEmpty(idSet)) {
                welfareTypeIdSet.addAll(idSet);
                taskToWelfareTypeMap.put(insuranceTaskDy.getLong("id"), idSet);
            } else {
                // 设置为空作为后续缓存更新场景的标志
                appCache.put(String.valueOf(insuranceTaskDy.getLong("id")), new HashSet<>(0));
            }
        }

        // With no welfare type among the loaded tasks, the result holds only the cached tasks.
        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
            return insuredItemMap;
        }
        helper.setEntityName("sitbs_insuranceitem");
        // 查询福利类型下所有保险项目
        DynamicObjectCollection items = helper.queryOriginalCollection("id,group.id", new QFilter[] {
                new QFilter("group", "in", welfareTypeIdSet)
        });

        // Groups item ids by their group id, which is matched against the tasks' welfare type ids.
        Map<Long, Set<Long>> welfareTypeToItemMap = new HashMap<>(welfareTypeIdSet.size());
        for (DynamicObject item : items) {
            Long typeId = item.getLong("group.id");
            Set<Long> itemIdSet = welfareTypeToItemMap.computeIfAbsent(typeId, key -> new HashSet<>(16));
            itemIdSet.add(item.getLong("id"));
        }
        // 需要缓存
        for (Map.Entry<Long, Set<Long>> taskToWelfareTypeEntry: taskToWelfareTypeMap.entrySet()) {
            Long taskId = taskToWelfareTypeEntry.getKey();
            Set<Long> welfareTypeSet = taskToWelfareTypeEntry.getValue();
            Set<Long> itemForTaskSet = insuredItemMap.computeIfAbsent(taskId, key -> new HashSet<>());
            for (Long welfareType : welfareTypeSet) {
                Set<Long> itemIdSet = welfareTypeToItemMap.get(welfareType);
                if (CollectionUtils.isEmpty(itemIdSet)) {
                    continue;
                }
                itemForTaskSet.addAll(itemIdSet);
            }
            // Each task's union is cached even when none of its types had items, in which case an
            // empty set is stored.
            appCache.put(String.valueOf(taskId), itemForTaskSet);
        }
        return insuredItemMap;
    }

    public static boolean isDependonOnTheoryPayer() {
        // Reads the welfarepayerdependon salary parameter through a remote service on every call,
        // and the value "1" gives true. A null result or any exception is logged and gives false,
        // so callers cannot tell a failure from the parameter being off.
        boolean isDependonOnTheoryPayer = false;
        try {
            Map<String, Object> paramMap = (Map<String, Object>)HRMServiceHelper.invokeBizService("swc", "hsbs", "IHSBSSalaryParameterService",
                    "getSalaryParam", new Object[] {1823372353397155840L});
            if (paramMap != null) {
                isDependonOnTheoryPayer = SITStringUtils.equals("1", (String)paramMap.get("welfarepayerdependon"));
            }
        } catch (Exception e) {
            log.error("invokeBizService error cause by：{}", e.getMessage());
        }
        return isDependonOnTheoryPayer;
    }

    public static Map<Long, DynamicObject> getValidPeriodMap(Collection<Long> periodIds) {
        // Returns the enabled, audited periods of a fixed period type, keyed by id. Ids that fail
        // these conditions are absent, and null or empty input returns an empty map.
        if (CollectionUtils.isEmpty(periodIds)) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("id", "in", periodIds);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("periodtype", "=", 1010L);
        // 查询期间id和开始结束时间
        DynamicObject[] periodDys = new HRBaseServiceHelper("sitbs_sinsurperiod")
                .loadDynamicObjectArray(filter.toArray());
        return Arrays.stream(periodDys).collect(
                Collectors.toMap(periodDy -> periodDy.getLong("id"), periodDy -> periodDy));
    }

    public static DynamicObject[] getCurrentFiles(Collection<Long> sinSurFileIds, Date periodEndDate,
            Set<Long> insuredCompanyIdSet, List<DynamicObject> hisFileList, String calType) {
        // Applies the file data rule only for calc types 2 and 4 and loads the dated file versions
        // for the payers and date. It keeps only the versions whose current file record passes the
        // status filter.
        QFilter authorizedDataRuleQFilter = getAuthorizedDataRuleQFilterOf("hcsi_sinsurfile", calType);
        log.info("查询档案版本方法结束，时间{}，参保单位Id{}，期间结束日期:{}", new Date(),
                insuredCompanyIdSet, periodEndDate);
        final DynamicObject[] hisFileArray =
                SocialInsuranceCalHelper.queryHisFileByOnePeriodAndOneWelfarePayer(sinSurFileIds,
                        periodEndDate, insuredCompanyIdSet, authorizedDataRuleQFilter);
        return separateSInsurFiles(hisFileArray, hisFileList);
    }

    public static DynamicObject[] getCurrentFiles(Date periodEndDate,
                                                        Set<Long> insuredCompanyIdSet, List<DynamicObject> hisFileList, String calType) {
        // Same as above with no file restriction, so all matching files of the payers are read.
        return getCurrentFiles(null, periodEndDate, insuredCompanyIdSet, hisFileList, calType);
    }

    public static DynamicObject[] getCurrentFilesBy(final Collection<Long> sinsurFileBoIds,
        final Date periodEndDate, final List<DynamicObject> hisFileList) {
        // Looks up the versions of the given files valid on the date, with no payer or data-rule
        // condition.
        final QFilter filter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        filter.and("sinsurstatus", "=", "normal");
        filter.and("boid", "in", sinsurFileBoIds);
        getDateFilter(filter, periodEndDate);
        andStatusFilter(filter);
        final DynamicObject[] hisFileArray = SINSUR_FILE_HELPER.query("id,boid,welfarepayer.id,welfarepayertheory.id,welfarepayer.name,welfarepayertheory.name", filter.toArray());
        return separateSInsurFiles(hisFileArray, hisFileList);
    }

    public static DynamicObject[] separateSInsurFiles(DynamicObject[] hisFileArray, List<DynamicObject> hisFileList) {
        // Keys versions by boid, a later version of the same file replacing an earlier one, then
        // loads the current file records whose id equals those boids. Each version whose current
        // record passed is appended to hisFileList in current-record order, and the current
        // records are returned.
        final Map<Long, DynamicObject> boIdHisFileMap = new HashMap<>(hisFileArray.length);
        for (DynamicObject hisFileDy : hisFileArray) {
            boIdHisFileMap.put(hisFileDy.getLong("boid"), hisFileDy);
        }
        log.info("SocialInsuranceCalHelper.separateSInsurFiles: end time is {}.", new Date());
        final DynamicObject[] currentFileArray =
                SocialInsuranceCalHelper.getCurrentFileBoIdByOneWelfarePayer(boIdHisFileMap.keySet());

        for (final DynamicObject currentFile : currentFileArray) {
            final DynamicObject hisFile = boIdHisFileMap.get(currentFile.getLong("id"));
            if (hisFile != null) {
                hisFileList.add(hisFile);
            }
        }
        return currentFileArray;
    }

    // 获取社保单位
    public static DynamicObject[] getWelfarePayers(Set<Long> welfarePayerIdSet) {
        // Loads full welfare-payer objects for the given ids that are enabled and audited; the
        // others are left out.
        final QFilter filter = new QFilter("id", "in", welfarePayerIdSet);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        final HRBaseServiceHelper welfarePayerHelper =
            new HRBaseServiceHelper("sitbs_welfarepayer");
        return welfarePayerHelper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Older overload without extension parameters; it passes an empty map.
     */
    @Deprecated
    public static DynamicObject checkAndCreateTask(final DynamicObject welfarePayer, final int fileCount,
            final DynamicObject sinsurPeriod, final Set<Long> welfareTypeIdSet, final ApiResult apiResult, final String cacheUUID) {
        return checkAndCreateTask(welfarePayer, fileCount, sinsurPeriod, welfareTypeIdSet, apiResult, cacheUUID, Collections.emptyMap());
    }

    /**
     * 自动创建算税任务
     */
    public static DynamicObject checkAndCreateTask(final DynamicObject welfarePayer, final int fileCount,
            final DynamicObject sinsurPeriod, final Set<Long> welfareTypeIdSet, final ApiResult apiResult,
            final String cacheUUID, final Map<String, Object> extendTaskParam) {
        // 同一个期间和社保主体只能存在一个社保算税任务
        final Long sinsurPeriodId = sinsurPeriod.getLong("id");
        final Long welfarePayerId = welfarePayer.getLong("id");
        // Only one caller at a time may create a task for a given period and payer. If the lock is
        // not obtained within 60 seconds, the method returns null without any message.
        final String lockKey = MessageFormat.format(SocialInsuranceCalHelper.LOCK_KEY, String.valueOf(sinsurPeriodId),
                String.valueOf(welfarePayerId));
        DynamicObject calTaskDy = null;
        try (final DLock lock = DLock.create(lockKey)) {
            if (!lock.tryLock(60000L)) {
                return null;
            }
            Map<String, Object> extendTaskParamForSaveTask = (Map<String, Object>)extendTaskParam
                    .getOrDefault("extendParams", new HashMap<>(0));
            // The duplicate check runs unless extendParams carries skipchecktaskrepeated = "1". A
            // duplicate is an existing task of the same payer and period that shares at least one
            // welfare type; tasks with disjoint types may coexist. Example: an existing task with
            // types {A,B} blocks a new one with {B,C}, and B is named in the message.
            boolean checkTaskRepeated = extendTaskParamForSaveTask == null
                    || !"1".equals(extendTaskParamForSaveTask.get("skipchecktaskrepeated"));
            if (checkTaskRepeated) {
                final HRBaseServiceHelper taskHelper =
                        new HRBaseServiceHelper("hcsi_sinsurtask");
                final QFilter qFilter = new QFilter("welfarepayer", "=", welfarePayerId);
                qFilter.and("sinsurperiod", "=", sinsurPeriodId);
                DynamicObject[] taskDys = taskHelper.query("welfarepayer,welfaretype,sinsurperiod", qFilter.toArray());
                if (taskDys != null && taskDys.length > 0) {
                    boolean isOverlap = false;
                    String sinsurPeriodName = sinsurPeriod.getString("name");
                    String welfarePayerName = welfarePayer.getString("name");
                    StringBuilder overlapTypeBuilder = new StringBuilder();
                    for (DynamicObject taskDy : taskDys) {
                        DynamicObjectCollection taskWelfareTypes = taskDy.getDynamicObjectCollection("welfaretype");
                        if (checkWelfareTypeOverlap(welfareTypeIdSet, taskWelfareTypes, overlapTypeBuilder)) {
                            isOverlap = true;
                        }
                    }
                    if (isOverlap) {
                        final String errorMsg = CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED
                                .getErrInfo(sinsurPeriodName, welfarePayerName, overlapTypeBuilder);
                        // Messages go to the launch-message cache when cacheUUID is set, otherwise
                        // into apiResult; with neither, the null return is the only sign of the
                        // error.
                        if (cacheUUID != null) {
                            new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, errorMsg);
                        } else if (apiResult != null) {
                            SocialInsuranceCalFilterHelper.setApiResult(apiResult, errorMsg,
                                    CalApiResultErrInfoEnum.EXISTS_TASK_FOR_PERIOD_AND_COMPANY_COMBINED,
                                    "error", sinsurPeriodId, welfarePayerId);
                        }
                        return null;
                    }
                }
            }
            // Extension data comes either from a ready task object, which is also converted to the
            // map passed to save, or from extendParams. In the second case the map is copied, so
            // the caller's map is not changed, and sinsurfileidlist is removed before it is passed
            // to save.
            final Object extendDy = extendTaskParam.get("extendTaskDy");
            DynamicObject extendTaskDy = null;
            if (extendDy instanceof DynamicObject) {
                extendTaskDy = (DynamicObject)extendDy;
                extendTaskParamForSaveTask = HRDynamicObjectUtils.convertDynamicObjectToMap(extendTaskDy);
            }
            else {
                extendTaskParamForSaveTask = (Map<String, Object>)extendTaskParam
                        .getOrDefault("extendParams", new HashMap<>(0));
                extendTaskParamForSaveTask = new HashMap<>(extendTaskParamForSaveTask);
                extendTaskParamForSaveTask.remove("sinsurfileidlist");
            }
            calTaskDy = generateCalTaskDy(fileCount, sinsurPeriod, welfarePayer, extendTaskDy);
            // The payer goes into the theory or actual payer field according to the salary
            // parameter, and the task takes the payer's organization.
            final DynamicObjectCollection welfarePayers = SocialInsuranceCalHelper.isDependonOnTheoryPayer()
                    ? calTaskDy.getDynamicObjectCollection("theorywelfarepayer")
                    : calTaskDy.getDynamicObjectCollection("actualwelfarepayer");
            welfarePayers.addNew().set("fbasedataid_id", welfarePayerId);
            calTaskDy.set("org", welfarePayer.getDynamicObject("org"));
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(welfareTypeIdSet)) {
                DynamicObjectCollection welfareType =
                        calTaskDy.getDynamicObjectCollection("welfaretype");
                // Type ids may arrive as Integer and are widened to long before being set.
                for (Object welfareTypeId : welfareTypeIdSet) {
                    if (welfareTypeId instanceof Integer) {
                        welfareType.addNew().set("fbasedataid_id", (long) (Integer) welfareTypeId);
                    } else {
                        welfareType.addNew().set("fbasedataid_id", welfareTypeId);
                    }
                }
            }

            String errMsg = null;
            // The launch operation runs first and checks data permission only when no cacheUUID is
            // given. Save runs only if launch reported no error, always without the
            // data-permission check and with the extension map. Any throwable here becomes a
            // save-exception message carrying the trace id.
            try {
                // 先执行发起计算操作
                errMsg = localInvokeOperation("donothing_launchcal", calTaskDy, cacheUUID == null,
                        null);
                if (errMsg == null) {
                    // 再保存任务
                    errMsg = localInvokeOperation("save", calTaskDy, true,
                            extendTaskParamForSaveTask);
                }
            }
            catch (final Throwable throwable) {
                log.error("SocialInsuranceCalHelper.checkAndCreateTask save task error.", throwable);
                errMsg = CalApiResultErrInfoEnum.CAL_TASK_SAVE_EXCEPTION.getErrInfo(RequestContext.get().getTraceId());
            }
            if (errMsg != null) {
                log.error("SocialInsuranceCalHelper.checkAndCreateTask error.");
                if (cacheUUID != null) {
                    new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, errMsg);
                }
                else if (apiResult != null) {
                    SocialInsuranceCalFilterHelper.setApiResult(apiResult, errMsg,
                            CalApiResultErrInfoEnum.CAL_TASK_SAVE_ERROR, "error", sinsurPeriodId,
                            welfarePayerId);
                }
                return null;
            }
        }
        catch (final Throwable exception) {
            // Failures outside the inner try, such as code-rule errors while building the task, go
            // to handleException, which always returns null.
            return handleException(welfarePayer, sinsurPeriodId, apiResult, cacheUUID, exception);
        }
        // A non-null return is the task object built here, which the save operation accepted
        // without error.
        return calTaskDy;
    }

    public static DynamicObject handleException(final DynamicObject welfarePayer,
        final Long sinsurPeriodId, final ApiResult apiResult, final String cacheUUID,
        final Throwable exception) {
        // A code-rule validation error reports the rule's message, or a common text when it is
        // null, prefixed with the payer name. Every other exception reports a generic system
        // error. Both go to the message cache when cacheUUID is set, else to apiResult.
        log.error("SocialInsuranceCalHelper.checkAndCreateTask create dlock error", exception);
        // 捕获编码规则异常
        if ((exception instanceof KDException) && "ERRCODE_CODERULE_VALIDATE_NUMBER"
            .equals(((KDException)exception).getErrorCode().getCode())) {
            String codeRuleInfo = ((KDException)exception).getErrorCode().getMessage();
            if (codeRuleInfo == null) {
                codeRuleInfo = HCSIErrInfoEnum.COMMON_CODE_RULE_ERROR.getErrInfo();
            }
            codeRuleInfo = welfarePayer.getString("name") + "：" + codeRuleInfo;
            // 记录提示消息
            if (cacheUUID != null) {
                new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, codeRuleInfo);
            }
            else if (apiResult != null) {
                SocialInsuranceCalFilterHelper.setApiResult(apiResult, codeRuleInfo,
                    CalApiResultErrInfoEnum.CODE_RULE_GEN_ERROR, "error", sinsurPeriodId,
                    welfarePayer.getLong("id"));
            }
            return null;
        }
        // 其它异常
        if (cacheUUID != null) {
            new SinSurCalLaunchMsgHelper().addMessage(cacheUUID,
                HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo());
        }
        else if (apiResult != null) {
            SocialInsuranceCalFilterHelper.setApiResult(apiResult,
                HCSIErrInfoEnum.COMMON_SYS_ERROR.getErrInfo(),
                CalApiResultErrInfoEnum.SYSTEM_ERROR, "error", sinsurPeriodId,
                welfarePayer.getLong("id"));
        }
        return null;
    }

    public static boolean showErrInfo(final ApiResult apiResult, final String cacheUUID,
        final Long sinsurPeriodId, final Long welfarePayerId, final String errMsg) {
        // Uses the same reporting as the save-error path of checkAndCreateTask. Returns true when
        // errMsg was reported and false when it was null.
        if (errMsg != null) {
            log.error("SocialInsuranceCalHelper.checkAndCreateTask error.");
            if (cacheUUID != null) {
                new SinSurCalLaunchMsgHelper().addMessage(cacheUUID, errMsg);
            }
            else if (apiResult != null) {
                SocialInsuranceCalFilterHelper.setApiResult(apiResult, errMsg,
                    CalApiResultErrInfoEnum.CAL_TASK_SAVE_ERROR, "error", sinsurPeriodId,
                    welfarePayerId);
            }
            return true;
        }
        return false;
    }

    private static DynamicObject generateCalTaskDy(final int personCount, final DynamicObject sinsurPeriod,
            final DynamicObject welfarePayer, final DynamicObject extendTaskDy) {
        // 有扩展任务时复制其内容到新任务
        final DynamicObjectType calTaskType = EntityMetadataCache.getDataEntityType("hcsi_sinsurtask");
        // Creates an unsaved task, optionally copied from the extension task except its welfare
        // type, payer and period. The fields set below are written after the copy, so the copy
        // cannot override them.
        final DynamicObject calTaskDy = (DynamicObject)calTaskType.createInstance();
        if (extendTaskDy != null) {
            Set<String> ignoreKeys = new HashSet<>(16);
            ignoreKeys.add("welfaretype");
            ignoreKeys.add("welfarepayer");
            ignoreKeys.add("sinsurperiod");
            HRDynamicObjectUtils.copy(extendTaskDy, calTaskDy, ignoreKeys);
        }
        calTaskDy.set("taskstatus", "0");
        calTaskDy.set("creator", RequestContext.get().getCurrUserId());
        calTaskDy.set("createtime", new Date());
        calTaskDy.set("personcount", personCount);
        // The id is always generated here, so any id copied from the extension task is replaced.
        calTaskDy.set("id", DB.genLongId("t_hcsi_sinsurtask"));
        calTaskDy.set("sinsurperiod", sinsurPeriod);
        calTaskDy.set("welfarepayer", welfarePayer);
        calTaskDy.set("pushstatus", "0");
        // 推送次数清0
        calTaskDy.set("pushcount", 0);
        // The number is requested last, after every other field is set, so the code rule receives
        // the finished object. A code-rule failure thrown here reaches handleException through the
        // outer catch in checkAndCreateTask.
        final String number = CodeRuleHelper.getNumber(calTaskDy, null);
        calTaskDy.set("number", number);
        return calTaskDy;
    }

    /**
     * 算税启动前校验档案证件
     *
     * @return 证件是否无效
     */
    public static boolean checkCertInvalidForView(final DynamicObject[] currentFileArray,
        final Map<String, Object> resultMap) {
        // An empty array is treated as valid and returns false at once.
        if (currentFileArray.length == 0) {
            return false;
        }
        long beginTime = System.currentTimeMillis();
        SocialInsuranceCalHelper.log.info(
            "SocialInsuranceCalHelper.checkCertInvalidForView: begin to check cert, current time is {}",
            System.currentTimeMillis());
        final SocialCalCertService certService = new SocialCalCertService();
        // 参保个人校验证件是否合法
        final boolean isCertInvalid = !certService.checkCert(currentFileArray,
            "hcsi_sinsurtask");
        final Map<String, Object> result = certService.getResultMsg();
        // Messages collected by the certificate service are copied into the caller's resultMap.
        // The method returns true when the check failed.
        if (result != null && result.size() > 0) {
            resultMap.putAll(certService.getResultMsg());
        }

        long cost = System.currentTimeMillis() - beginTime;
        SocialInsuranceCalHelper.log.info(
            "SocialInsuranceCalHelper.checkCertInvalidForView: end to check cert, cost time is {}",
            cost);
        return isCertInvalid;
    }

    /**
     * 根据计算人员状态更新任务的计算状态和推送状态
     * @param taskIds 社保任务
     */
    public static void updateSinsurTaskCalStatus(final Collection<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        // Recomputes task state from all of its person rows: task status 2 only when every row is
        // 2, otherwise 0, and push status 2 only when every row is pushed. Tasks with no person
        // rows are not touched.
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        final DynamicObjectCollection calPersons =
            helper.queryOriginalCollection("sinsurtask.id,calstatus,pushstatus",
                new QFilter[] {new QFilter("sinsurtask", "in", taskIds)});
        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }
        // 人员计算状态
        final Map<Long, Set<String>> calStatusMap = new HashedMap(taskIds.size());
        // 推送状态
        final Map<Long, Set<String>> pushStatusMap = new HashedMap(taskIds.size());
        for (final DynamicObject calPerson : calPersons) {
            Set<String> calStatusSet = calStatusMap
                .computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(3));
            Set<String> pushStatusSet = pushStatusMap
                .computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(4));
            final String calStatus = calPerson.getString("calstatus");
            final String pushStatus = calPerson.getString("pushstatus");
            calStatusSet.add(calStatus);
            pushStatusSet.add(pushStatus);
        }
        helper.setEntityName("hcsi_sinsurtask");
        final DynamicObject[] sinsurTasks = helper.query("id,taskstatus,pushstatus",
            new QFilter[] {new QFilter("id", "in", calStatusMap.keySet())});
        for (final DynamicObject sinsurTask : sinsurTasks) {
            Set<String> calStatusSet = calStatusMap.get(sinsurTask.getLong("id"));
            if (calStatusSet.size() == 1 && calStatusSet.contains("2")) {
                // 该算税任务下的所有人员均已审核，更新算税状态
                sinsurTask.set("taskstatus", "2");
            }
            else {
                sinsurTask.set("taskstatus", "0");
            }
            // Any other push-status mix leaves the task's push status unchanged. Example: rows
            // with calculation status {2,2,1}, one pushed and one not, set task status 0 and keep
            // the push status.
            Set<String> pushStatusSet = pushStatusMap.get(sinsurTask.getLong("id"));
            // 全部已推送则更新为已推送
            if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                sinsurTask.set("pushstatus", "2");
            }
            else if (pushStatusSet.size() == 0) {
                sinsurTask.set("pushstatus", "0");
            }
        }
        // All tasks are saved in one call.
        helper.save(sinsurTasks);
    }

    /**
     * 获取所有的标准DTO信息
     * @param hisFileList 历史档案
     * @param endDate  截止日期
     * @return
     */
    public static Map<Long, PreCalCfgDTO> getPreCalCfgDTOMap(final List<DynamicObject> hisFileList, final Date endDate, final Set<String> errorNameSet) {
        if (hisFileList == null) {
            return new HashMap<>(0);
        }
        // 社保主体id和方案信息
        Map<Long, PreCalCfgDTO> preCalCfgDTOMap = new HashMap<>(16);
        // 按社保主体去重
        Map<Long, String> welfarePayerNameMap = new HashMap<>(16);
        // Payers are deduplicated by welfarepayer.id so each payer's standards are built once; the
        // name kept is the last one seen.
        for (final DynamicObject file : hisFileList) {
            welfarePayerNameMap.put(file.getLong("welfarepayer.id"), file.getString("welfarepayer.name"));
        }
        for (Map.Entry<Long, String> entry : welfarePayerNameMap.entrySet()) {
            final Long companyId = entry.getKey();
            final PreCalCfgDTO preCalCfgDTO =
                getStandardDTOByOnePeriodAndOneWelfarePayer(endDate, companyId);
            // A payer with no valid standard is left out of the map, and its name is added to
            // errorNameSet for the caller to report.
            if (preCalCfgDTO.getInsuredStandardMap() == null
                    || preCalCfgDTO.getInsuredStandardMap().isEmpty()) {
                errorNameSet.add(entry.getValue());
                continue;
            }
            preCalCfgDTOMap.put(companyId, preCalCfgDTO);
        }
        return preCalCfgDTOMap;
    }

    public static String getColumnKey(InsuredStandard insuredStandard) {
        // Builds an item's column key: "i" plus the id for type 1, "s" plus the id for type 2, and
        // the bare id otherwise, so item 123 of type 1 gives "i123". The s form matches the
        // property names written by assembleSumItemData, and null input gives null.
        if (insuredStandard == null) {
            return null;
        }
        return ("1".equals(insuredStandard.getType()) ? "i"
                : ("2".equals(insuredStandard.getType()) ? "s" : ""))
                + insuredStandard.getInsuredItemId();
    }
}
