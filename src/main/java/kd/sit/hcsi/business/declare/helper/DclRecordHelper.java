/*
 * Gathers static helpers around the hcsi_dclrecord entity and its companion entities
 * hcsi_dclperson and hcsi_sinsurfile: filtered loads, maps from combo values to names, permission
 * filters and organisations, and mutex locks keyed by record id and operation key. For a batch
 * run, getFileBoIds collects the boid values of matching insurance files. splitDataAndWriteCache
 * then stores them in chunks under random UUID keys, together with the trimmed DTO and the file
 * count. publishMsgByPublisher sends one message per chunk key, while writeFloatingProgress and
 * getLoadingDclProgressForm seed the progress entry and open the progress view.
 * publishMsgByPublisher takes the keys that splitDataAndWriteCache returns, so the split must run
 * first.
 */
package kd.sit.hcsi.business.declare.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.common.helper.AuthorizedQFilterHelper;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITListUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 通用申报任务数据助手
 */
public class DclRecordHelper {
    private static final Log log = LogFactory.getLog(DclRecordHelper.class);
    /**
     * Service helpers bound to fixed entity names; every record, person and file query in this
     * class goes through one of them, except queryEntityDy, which creates its own helper per call.
     */
    public static final HRBaseServiceHelper DCL_RECORD_HELPER = new HRBaseServiceHelper("hcsi_dclrecord");
    public static final HRBaseServiceHelper DCL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_dclperson");
    public static final HRBaseServiceHelper SINSUR_FILE_HELPER = new HRBaseServiceHelper("hcsi_sinsurfile");
    // 每个缓存批次的文件个数
    public static final Integer TOTAL_BATCH_SIZE = 2000;

    private DclRecordHelper() {
        // 禁止new
    }

    /**
     * A null or empty load becomes an immutable empty list, while a hit returns a fixed-size list
     * backed by the loaded array, so callers must not add or remove elements in either case.
     */
    public static List<DynamicObject> queryDclRecordsByQFilter(QFilter filter) {
        DynamicObject[] recordDys = DCL_RECORD_HELPER.loadDynamicObjectArray(filter.toArray());
        if (recordDys == null || recordDys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(recordDys);
    }

    /**
     * 查询申报状态不为D的申报任务数据
     *
     * @return 申报任务DY
     */
    public static List<DynamicObject> queryNormalDclRecordsByQFilter(QFilter filter) {
        // Builds a new filter that excludes records whose dclstatus is D and ANDs the caller's
        // filter onto it, then delegates to the plain loader.
        QFilter currFilter = new QFilter("dclstatus", "!=", "D");
        currFilter.and(filter);
        return queryDclRecordsByQFilter(currFilter);
    }

    public static List<DynamicObject> queryDclPersonsByQFilter(String properties, QFilter filter,
                                                               String orderBy) {
        // Unlike the record loader, this returns only the requested properties in the given order;
        // a null result becomes a new mutable empty list, but an empty array becomes a fixed-size
        // empty list.
        DynamicObject[] dclPersonDys = DCL_PERSON_HELPER.query(properties, filter.toArray(), orderBy);
        if (dclPersonDys == null) {
            return new ArrayList<>(0);
        }
        return Arrays.asList(dclPersonDys);
    }

    /**
     * The cast assumes fieldKey names a ComboProp on the entity, otherwise a ClassCastException is
     * thrown.
     */
    public static Map<String, String> getComboPropAndNameMap(String entityName, String fieldKey) {
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        ComboProp comboProp = (ComboProp) dataEntityType.getProperties().get(fieldKey);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        // Maps each stored combo value to its name in the current locale; when two items share a
        // value, the first one is kept.
        return comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue,
                item -> item.getName().getLocaleValue(),
                (oldVal, newVal) -> oldVal));
    }

    /**
     * 查询期间设置数据
     *
     * @param entityNumber         实体
     * @param entityPkIds          需要查询的数据集合
     * @param updateDclRecordList  是否更新申报任务数据
     * @return 期间设置数据
     */
    public static List<DynamicObject> queryEntityDy(String entityNumber, Set<Long> entityPkIds,
                                                    boolean updateDclRecordList) {
        // A null or empty id set or a blank entity number returns an empty list without issuing
        // any query.
        if (entityPkIds == null || entityPkIds.size() == 0 || StringUtils.isEmpty(entityNumber)) {
            return Collections.emptyList();
        }
        HRBaseServiceHelper helper = HRBaseServiceHelper.create(entityNumber);
        QFilter filter = new QFilter("id", "in", entityPkIds);
        // When the result will be used to update records, only rows with enable = 1 and status = C
        // are loaded, so ids failing either condition are silently missing from the result.
        if (updateDclRecordList) {
            filterEnableAndAuditedData(filter);
        }
        DynamicObject[] entityDys = helper.loadDynamicObjectArray(filter.toArray());
        return Optional.ofNullable(entityDys).map(Arrays::asList).orElseGet(Collections::emptyList);
    }

    /**
     * Adds both conditions to the passed filter in place, which is why queryEntityDy hands it a
     * filter it has just built.
     */
    private static void filterEnableAndAuditedData(QFilter filter) {
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
    }

    /**
     * 获取申报任务的互斥锁提示信息
     *
     * @param dclRecordId      申报记录ID
     * @param dclRecordNumber  申报记录编码
     * @param opKey            操作标识
     * @param isDclPersonForm  是否申报人员界面
     * @return 锁定提示信息，未锁定时为null
     */
    public static String getLockInfo(Long dclRecordId, String dclRecordNumber,
                                     String opKey, boolean isDclPersonForm) {
        BaseResult<MutexLockInfo> lockInfo = MutexServiceHelper.getMutexLockInfo("hcsi_dclrecord",
                String.valueOf(dclRecordId), opKey);
        String errInfo = null;
        // A successful lookup is what marks the record as locked. Both operation keys become
        // display names: opKey is the operation being attempted, the one in the lock data is the
        // current holder. Only the record form message includes the record number.
        if (lockInfo.isSuccess()) {
            String operateName = MutexServiceHelper.getOperateName("hcsi_dclrecord", opKey);
            String lockedOperateName = MutexServiceHelper.getOperateName("hcsi_dclrecord",
                    lockInfo.getData().getOpKey());
            errInfo = isDclPersonForm ? HCSIErrInfoEnum.DCL_PERSON_LOCKED.getErrInfo(lockedOperateName, operateName) :
                    HCSIErrInfoEnum.DCL_RECORD_LOCKED.getErrInfo(dclRecordNumber, lockedOperateName, operateName);
        }
        // Stays null when no lock was reported, so callers test for null to decide whether to
        // proceed.
        return errInfo;
    }

    public static void mutexLockOperateKey(Long dclRecordId, String opKey) {
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        // Locks only when opKey is among the entity's network-controlled operations; other keys
        // run unlocked. releaseLockOperateKey applies the same test, so a require and its release
        // stay paired for the same key.
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.require("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    public static void releaseLockOperateKey(Long dclRecordId, String opKey) {
        Set<String> netCtrlOperateKeys = MutexServiceHelper.getDataEntityNetCtrlOperate("hcsi_dclrecord");
        if (!netCtrlOperateKeys.isEmpty() && netCtrlOperateKeys.contains(opKey)) {
            MutexServiceHelper.release("hcsi_dclrecord", String.valueOf(dclRecordId), opKey);
        }
    }

    public static List<Long> getFileBoIds(DclRecordDTO dclRecordDTO, String recordType) {
        // Matches files whose welfare payer is the DTO's company, limited to the current, enabled
        // version with status C, and further narrowed by the data-rule filter built for
        // hcsi_sinsurfile.
        QFilter filter = new QFilter("welfarepayer.id", "=", dclRecordDTO.getCompanyId());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                "2AXKDRPJUQ77",
                "hcsi_sinsurfile",
                "47150e89000000ac");
        QFilter authorFilter = AuthorizedQFilterHelper.getAuthorizedQFilter(authorizedDataRuleQFilters);
        filter.and(authorFilter);
        DynamicObjectCollection sinsurFileDys =
                SINSUR_FILE_HELPER.queryOriginalCollection("boid", filter.toArray());
        // No match yields an immutable empty list. Values are not de-duplicated, so repeated boid
        // values across rows appear more than once.
        if (sinsurFileDys == null || sinsurFileDys.size() == 0) {
            return Collections.emptyList();
        }
        return sinsurFileDys.stream()
                .map(sinsurFileDy -> sinsurFileDy.getLong("boid"))
                .collect(Collectors.toList());
    }

    /**
     * 获取申报人员的数据权限规则过滤
     *
     * @param appCode 权限标识
     * @return QFilter
     */
    public static QFilter getDclPersonAuthorizedDataRuleQFilter(String appCode) {
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_dclperson", appCode);
    }

    /**
     * 获取申报记录的数据权限规则过滤
     *
     * @param appCode 权限标识
     * @return QFilter
     */
    public static QFilter getDclRecordAuthorizedDataRuleQFilter(String appCode) {
        return AuthorizedQFilterHelper.getAuthorizedDataRuleQFilter("hcsi_dclrecord", appCode);
    }

    /**
     * 根据申报任务名称判重
     *
     * @param name 申报任务名称
     */
    public static boolean isNameRepeated(String name) {
        // True when any record in any status already uses exactly this name, including records
        // with dclstatus D.
        return DCL_RECORD_HELPER.isExists(new QFilter("name", "=", name).toArray());
    }

    /**
     * 缓存申报任务的相关数据与文件ID，返回其批次缓存keys
     * 1. 将申报任务数据缓存 与 （需要）计算批次中的文件划分
     * 2. 将划分后的文件ID集合缓存
     *
     * @param dclRecordDTO 申报任务
     * @param fileBoIds    文件ID集合
     * @return 缓存keys
     */
    public static List<String> splitDataAndWriteCache(ISITAppCache isitAppCache, DclRecordDTO dclRecordDTO,
                                                      List<Long> fileBoIds) {
        List<String> batchIds;
        // An empty file list still produces one key holding a serialized empty list, so callers
        // always receive at least one batch key to publish.
        if (fileBoIds.isEmpty()) {
            String batchId = UUID.randomUUID().toString();
            batchIds = Collections.singletonList(batchId);
            isitAppCache.put(batchId, SerializationUtils.serializeToBase64(Collections.emptyList()));
        } else {
            // Each chunk SITListUtil.split returns for size TOTAL_BATCH_SIZE gets its own fresh
            // UUID key and is stored as a Base64 string, unlike the DTO, which is stored as an
            // object.
            List<List<Long>> split = SITListUtil.split(fileBoIds, TOTAL_BATCH_SIZE);
            batchIds = new ArrayList<>(split.size());
            for (List<Long> subFileBoIds : split) {
                String batchId = UUID.randomUUID().toString();
                batchIds.add(batchId);
                isitAppCache.put(batchId, SerializationUtils.serializeToBase64(subFileBoIds));
            }
        }
        // The DTO is trimmed before caching under its record id, and the total id count goes under
        // the id followed by fileSize; record 123 gives keys 123 and 123fileSize. The count covers
        // all ids, not the number of batches.
        dclRecordDTO.clearUnusedData();
        isitAppCache.put(String.valueOf(dclRecordDTO.getDclRecordId()), dclRecordDTO);
        // 缓存文件ID个数
        isitAppCache.put(dclRecordDTO.getDclRecordId() + "fileSize", fileBoIds.size());
        return batchIds;
    }

    public static FormShowParameter getLoadingDclProgressForm(String cacheKey, boolean isDclRecordListView,
                                                              int successfulDclRecordNum) {
        // 构建进度条
        FormShowParameter formShowParameter = new FormShowParameter();
        // The same flag that is passed as a custom parameter also picks which list plugin receives
        // the close callback, under the action id hcsi_dclupdatelist.
        formShowParameter.setFormId("hcsi_dclupdatelist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("cacheKey", cacheKey);
        formShowParameter.setCustomParam("isDclRecordListView", isDclRecordListView);
        formShowParameter.setCustomParam("successfulDclRecordNum", successfulDclRecordNum);
        String callbackClassName = isDclRecordListView ? "kd.sit.hcsi.formplugin.web.declare.dclrecord.DclRecordList" :
                "kd.sit.hcsi.formplugin.web.declare.dclperson.DclPersonOpList";
        formShowParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "hcsi_dclupdatelist"));
        return formShowParameter;
    }

    /**
     * 浮动进度条
     *
     * @param cacheKey            缓存key
     * @param dclRecordNumbers    申报任务数量
     * @param totalFileSize       总人数
     * @param isDclRecordListView 是否申报任务界面
     */
    public static void writeFloatingProgress(String pageId, final String cacheKey, final int dclRecordNumbers,
                                             final int totalFileSize, final boolean isDclRecordListView) {
        ISITAppCache isitAppCache = SITAppCache.get(cacheKey);
        CalTaskProgressInfoDTO progressInfo = new CalTaskProgressInfoDTO();
        progressInfo.setTaskNum(dclRecordNumbers);
        progressInfo.setTotal(totalFileSize);
        // Status starts at 2 and becomes 1 only when totalFileSize is positive, so a run with zero
        // files is recorded with status 2 from the start.
        int status = 2;
        if (totalFileSize > 0) {
            status = 1;
        }
        progressInfo.setStatus(status);
        progressInfo.setStartTime(new Date());
        Map<String, Object> params = new HashMap<>(16);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", dclRecordNumbers);
        params.put("isDclRecordListView", isDclRecordListView);
        // The background task is created only when a pageId is given. Its id is cached under
        // floatingDclRecordId, and a failure is logged and swallowed so the progress entry below
        // is still written.
        if (pageId != null) {
            String title = isDclRecordListView ? HCSIErrInfoEnum.DCL_RECORD_PROGRESS_TITLE.getErrInfo() :
                    HCSIErrInfoEnum.DCL_PERSON_PROGRESS_TITLE.getErrInfo();
            try {
                String floatingDclRecordId = HRBackgroundTaskHelper.getInstance()
                        .createBaskgroundTask("sit_hcsi_dclrecordlist", title, true, pageId, params);
                isitAppCache.put("floatingDclRecordId", floatingDclRecordId);
            } catch (Exception exception) {
                log.error("DclRecordHelper.writeFloatingProgress, error info is: ", exception);
            }
        }
        // Progress is keyed by DclRecordProgress_ plus cacheKey; cacheKey abc gives
        // DclRecordProgress_abc. Locale.ROOT keeps the key independent of the default locale.
        isitAppCache.put(String.format(Locale.ROOT, "DclRecordProgress_%s", cacheKey),
                progressInfo);
    }

    /**
     * 发布消息
     *
     * @param cacheKey      缓存key
     * @param batchStrIds   批次字符串集合
     * @param dclRecordId   申报任务ID
     */
    public static void publishMsgByPublisher(String cacheKey, List<String> batchStrIds, Long dclRecordId) {
        // The try wraps the whole loop, so the first failed publish skips the remaining batches.
        // The exception is logged and rethrown, so callers learn that messages are missing.
        try {
            for (String batchStrId : batchStrIds) {
                // Each message carries only the shared cacheKey, its own batch key and the record
                // id.
                Map<String, Object> param = new HashMap<>(3);
                param.put("cacheKey", cacheKey);
                param.put("batchId", batchStrId);
                param.put("dclRecordId", dclRecordId);
                BatchDclRecordPublisher.publishBatchDclRecordMsg(param);
            }
        } catch (Exception ex) {
            log.error(MessageFormat.format("DclRecordHelper.publishMsgByPublisher: cacheKey is {0}, " +
                    "error info is ", cacheKey), ex);
            throw ex;
        }
    }

    /**
     * 获取申报文件要查询的表单
     *
     * @param warnDclRecordIds 预警的申报记录ID集合
     * @return 申报文件要查询的表单
     */
    public static ListShowParameter showExpForm(Collection<Long> warnDclRecordIds) {
        // Opens the hcsi_dclfileexp list as a modal, multi-select lookup of fixed size. Rows are
        // limited to those whose dclrecord is among the given ids and sorted by sinsurfilev.number
        // ascending.
        QFilter filter = new QFilter("dclrecord", "in", warnDclRecordIds);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hcsi_dclfileexp");
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setF7Style(0);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setAppId("2AXKDRPJUQ77");
        listShowParameter.setFormId("hcsi_dclfileexpf7");
        listShowParameter.setPermissionItemId("47150e89000000ac");
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
        listShowParameter.getListFilterParameter().setOrderBy("sinsurfilev.number asc");
        return listShowParameter;
    }

    /**
     * Uses the same arguments as getDclPersonPermOrgs except for the entity, so both lookups share
     * app and permission item.
     */
    public static Optional<List<Long>> getDclRecordPermOrgs() {
        return SITPermissionServiceHelper.getPermOrgsOpt("31",
                "2AXKDRPJUQ77", "hcsi_dclrecord", "47150e89000000ac");
    }

    public static Optional<List<Long>> getDclPersonPermOrgs() {
        return SITPermissionServiceHelper.getPermOrgsOpt("31",
                "2AXKDRPJUQ77", "hcsi_dclperson", "47150e89000000ac");
    }

    /**
     * 根据申报记录分组获取申报记录的险种列表
     * @param dclRecordDys 申报记录集合
     * @return entryKey:申报记录ID; value:险种项目列表
     */
    public static Map<Long, List<Long>> getInsuranceItemGroupByTask(Collection<DynamicObject> dclRecordDys) {
        // LinkedHashMap keeps the input order. A record id seen twice keeps its first position but
        // takes the later item list, because put replaces the value.
        Map<Long, List<Long>> insuranceItemGroupByTask = new LinkedHashMap<>(dclRecordDys.size());
        for (DynamicObject dclRecordDy : dclRecordDys) {
            DynamicObjectCollection insuranceItemDysInTask =
                    dclRecordDy.getDynamicObjectCollection("mulinsuranceitem");
            // Item ids are read from the mulinsuranceitem multi-select rows through
            // fbasedataid_id; a record with no items maps to an empty list, not to a missing key.
            List<Long> insuranceItemIds = insuranceItemDysInTask.stream()
                    .map(baseData -> baseData.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            insuranceItemGroupByTask.put(dclRecordDy.getLong("id"), insuranceItemIds);
        }
        return insuranceItemGroupByTask;
    }
}
