/*
 * Exports the detail rows of one or more tasks into an Excel workbook with one sheet per task,
 * using the multi-threaded batch framework of AssignMultiThreadTask. beforePrepareDataBatch must
 * run first: it builds each task's column list (from a display scheme or from the user's visible
 * list columns), the workbook, the per-sheet property lists, the masking and combo-text maps, the
 * amount columns to total, and the export log record. queryData then loads each batch of detail
 * ids for a task key, turns every record into a row map and adds its amounts into the shared
 * sumValueMap under a lock. handleData numbers and writes the rows, and afterHandleDataBatch
 * appends one total row per task, stores the file, updates the export log, releases the task locks
 * and closes the progress dialog.
 */
package kd.sit.hcsi.business.cal.export;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredSumItem;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.service.DisplaySchemeService;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.hcsi.common.util.ConvertUtils;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.helper.listpage.ListPageHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * Each row is a Map keyed by list property or item column key, and data keys are task ids as
 * decimal strings, so queryData parses them back with Long.valueOf.
 */
public class SocialDetailDownLoadTask extends AssignMultiThreadTask<Map<String,Object>> implements SITEntityConstants {
    private Log logger = LogFactory.getLog(SocialDetailDownLoadTask.class);

    /**
     * The class excludes '(', digits and ')', so replacing matches strips everything else; for
     * example "03/15 09:30:45" becomes "0315093045" for the file name.
     */
    protected static final Pattern PATTERN = Pattern.compile("[^(0-9)]");

    /**
     * Built once in beforePrepareDataBatch and shared by every batch; when it is null, propMap is
     * null and packageData returns empty rows.
     */
    protected WorkbookInfo workbookInfo;

    /**
     * Sheet data key (task id string) to the value properties of that sheet's content head cells,
     * in column order; packageData fills only these properties.
     */
    protected Map<String, List<String>> propMap;

    /**
     * Holds "fseq", which packageData skips because handleData writes the running sequence number
     * into it.
     */
    protected Set<String> ignoreProp;

    /**
     * Properties whose exported value must pass through PrivacyCenterServiceHelper masking instead
     * of being copied raw.
     */
    protected Map<String, IDataEntityProperty> desensitizeMap;

    /**
     * Property to a map from the raw value's string form to its display text; used to turn combo
     * and boolean values into labels.
     */
    protected Map<String, Map<String, String>> combMapMap;

    protected ExportResult exportResult;

    private List<Long> socialTaskIds;

    protected Object exportLogId;

    /**
     * Task key to column key to BigDecimal running total; merged under synchronized(this) in
     * calSumValue and read by writeSumData once all batches are done.
     */
    private Map<String,Map<String,Object>> sumValueMap = new HashMap<String, Map<String, Object>>(16);

    protected IFormView view;

    /**
     * Task id string to task record, filled in ascending-to-descending "number" order by getTask
     * and passed to the workbook generator.
     */
    private Map<String, DynamicObject> socialTaskMap;

    /**
     * Task key to the items whose columns are exported for that task; for tasks without a scheme,
     * items the user has hidden are already removed.
     */
    private Map<String,List<InsuredStandard>> insuredItemGroupByTask;

    /**
     * Task key to the column keys of amount-typed items, which are the only values calSumValue
     * totals.
     */
    private Map<String,Set<String>> sumFieldsMap = new HashMap<String, Set<String>>(16);

    /**
     * Comma-terminated default field list, so queryData can append its fixed entry fields
     * directly; stays empty when no list columns exist besides fseq.
     */
    protected String selectProperties = "";

    /**
     * Filled by getDisplaySchColumnList for tasks that use a display scheme; a task's presence
     * here makes queryData use the scheme's fields, order and sum items.
     */
    protected Map<Long,Map<String,Object>> taskDisplaySchInfoMap = new HashMap<Long, Map<String, Object>>(16);

    /**
     * Task id string to display scheme id; tasks missing from it use the default list columns.
     */
    private Map<String,Long> socialTaskDisSchRelMap;

    protected List<ColumnEntity> columnEntities;

    /**
     * Leaves socialTaskDisSchRelMap null; getTaskAndInsuranceItemGroupByTask replaces null with an
     * empty map, so every task then uses the default columns.
     */
    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view) {
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        this.setHandleCase(MultiThreadCase.BY_ACTION);
    }

    /**
     * A null scheme map is replaced by an empty one so later lookups need no null check.
     */
    public SocialDetailDownLoadTask(List<Long> socialTaskIds, IFormView view,Map<String,Long> socialTaskDisSchRelMap) {
        this.socialTaskIds = socialTaskIds;
        this.view = view;
        if (socialTaskDisSchRelMap == null) {
            socialTaskDisSchRelMap = new HashMap<String,Long>(0);
        }
        this.socialTaskDisSchRelMap = socialTaskDisSchRelMap;
        this.setHandleCase(MultiThreadCase.BY_ACTION);
    }

    /**
     * Opens the progress dialog on the view with the "downloadClose" callback;
     * afterHandleDataBatch closes it, passing the file url when the export succeeded.
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出社保明细，完成后将自动下载", "SocialDetailDownLoadTask_1", "sit-hcsi-business"));
        processHandler.open(view, HCSIErrInfoEnum.COMMON_EXPORT_PROGRESS_TITLE.getErrInfo(), cond);
        return processHandler;
    }

    /**
     * Runs before any batch is prepared and fills every shared map that queryData, handleData and
     * afterHandleDataBatch read, so its order of steps matters: task items first, then columns and
     * sum fields, then the workbook, then maps derived from the workbook.
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        this.exportResult = new ExportResult(0);
        Map<Long,Map<String,Object>> taskSchInfoMap = new HashMap<Long,Map<String,Object>>(socialTaskIds.size());
        Map<Long, List<InsuredStandard>> tmpInsuredItemGroupByTask = this.getTaskAndInsuranceItemGroupByTask(taskSchInfoMap);
        Map<String, Boolean> userListColumnsVisibleMap = ListPageHelper.getUserListColumnsVisibleMap("hcsi_calperson", false);
        columnEntities = ListPageHelper.getColumnEntitiesOf("hcsi_calperson");
        // Keyed by list field key with the first entry kept on duplicates; the LinkedHashMap keeps
        // the list page's column order for later merging and sorting.
        Map<String, ColumnEntity> columnEntityGroupByListFieldKey = columnEntities.stream()
                .collect(Collectors.toMap(ColumnEntity::getListFieldKey, columnEntity -> columnEntity, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        // fseq is not a stored field, so it is left out of the query and filled per row in
        // handleData.
        List<String> selectPropertyList = columnEntities.stream().map(ColumnEntity::getListFieldKey).filter(listFieldKey -> !"fseq".equals(listFieldKey)).collect(Collectors.toList());
        if (!selectPropertyList.isEmpty()) {
            this.selectProperties = String.join(",",selectPropertyList) +",";
        }
        logger.info("taskSchInfoMap size is {}",taskSchInfoMap.size());
        this.insuredItemGroupByTask = new LinkedHashMap<String, List<InsuredStandard>>(tmpInsuredItemGroupByTask.size());
        Map<String,Object> displaySchInfoMap = null;
        List<ColumnEntity> columnEntityList = null;
        Map<String,List<ColumnEntity>> sortedColumnEntitiesGroupByTask = new HashMap<String,List<ColumnEntity>>(tmpInsuredItemGroupByTask.size());
        for(Map.Entry<Long,List<InsuredStandard>> entry : tmpInsuredItemGroupByTask.entrySet()){
            logger.info("before visible filter, item size is {}",entry.getValue().size());
            displaySchInfoMap= taskSchInfoMap.get(entry.getKey());
            // A task with a scheme keeps all its items, including hidden ones, because the scheme
            // alone decides its columns.
            if (displaySchInfoMap != null) {
                logger.info("task use displayschema,taskId = {}",entry.getKey());
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()),entry.getValue());
                columnEntityList = getDisplaySchColumnList(displaySchInfoMap,columnEntityGroupByListFieldKey,entry);
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()),columnEntityList);
            }else{
                //过滤不可见项
                entry.getValue().removeIf(insuredStandard -> {
                    // Only items explicitly marked invisible are removed; an item with no entry in
                    // the visibility map stays in the export.
                    return Boolean.FALSE.equals(userListColumnsVisibleMap.get(String.valueOf(insuredStandard.getInsuredItemId())));
                });
                logger.info("after visible filter, item size is {}",entry.getValue().size());
                insuredItemGroupByTask.put(String.valueOf(entry.getKey()),entry.getValue());
                // The shared column map and visibility map are copied before merging and sorting
                // so one task's item columns don't leak into another task's column list.
                Map<String, ColumnEntity> currColumnEntityGroupByListFieldKey = ExportDetailHelper.mergeColumnEntity(new LinkedHashMap<>(columnEntityGroupByListFieldKey), entry.getValue());
                List<ColumnEntity> sortedColumnEntities = ExportDetailHelper.sortColumns(currColumnEntityGroupByListFieldKey, new LinkedHashMap<>(userListColumnsVisibleMap));
                sortedColumnEntitiesGroupByTask.put(String.valueOf(entry.getKey()),sortedColumnEntities);
            }
            // Items with a null data type are excluded, so only items known to be amounts get a
            // total in the final row.
            Set<String> fields = entry.getValue().stream().filter(insuredStandard -> {
                return insuredStandard.getDataTypeId() != null
                        && SitDataTypeEnum.AMOUNT.getId() == insuredStandard.getDataTypeId();
            }).map(SocialInsuranceCalHelper::getColumnKey).collect(Collectors.toSet());
            logger.info("after type filter, item size is {}",entry.getValue().size());
            sumFieldsMap.put(String.valueOf(entry.getKey()), fields);
        }

        // Month, day and time give a compact stamp, which PATTERN reduces to digits for the file
        // name.
        String date = SITDateTimeUtils.format(new Date(), "MM/dd HH:mm:ss");
        date = PATTERN.matcher(date).replaceAll("").trim();

        // The "socialDetailExport" generator receives the file name, the ordered tasks and each
        // task's column list, and builds one sheet per task from them.
        Map<String,Object> params = new HashMap<String,Object>(4);
        params.put("fileName", HCSIErrInfoEnum.CAL_PERSON_EXPORT_FILE_NAME.getErrInfo(date));
        params.put("socialTaskMap", this.socialTaskMap);
        params.put("socialTaskItemMap",sortedColumnEntitiesGroupByTask);
        this.workbookInfo = WorkbookInfoGenerator.generateWith("socialDetailExport",params);

        // Each sheet must have a distinct data key, as Collectors.toMap without a merge function
        // throws IllegalStateException on duplicates; a null workbook leaves propMap null.
        this.propMap = workbookInfo != null ? workbookInfo.getSheetInfoList()
                .stream()
                .collect(Collectors.toMap(SheetInfo::getDataKey,
                        sheetInfo -> sheetInfo.getHeadCellBar()
                                .getContentHeadCellInfoList()
                                .stream()
                                .map(HeadCellInfo::getValueProp)
                                .collect(Collectors.toList()))) : null;

        // Masking rules are resolved for the default list fields of the detail entity only.
        this.desensitizeMap = SitDataServiceHelper
                .generateDesensitizeMap(EntityMetadataCache.getDataEntityType("hcsi_calperson"), selectPropertyList);
        this.ignoreProp = Sets.newHashSet("fseq");

        // Only columns flagged as combo list columns get a value-to-text map.
        List<String> props = columnEntities.stream().filter(ColumnEntity::getComboListColumn).map(ColumnEntity::getListFieldKey).collect(Collectors.toList());
        this.combMapMap = SitDataServiceHelper.resolveCombAndBooleanValues("hcsi_calperson", props, true);
        // The two nested file properties get display maps too: a yes/no map for the boolean and a
        // reuse of the "sinsurstatus" map, so they print as labels rather than raw values.
        this.combMapMap.put("sinsurfilev.isescrowstaff", this.getBooleanValue());
        Map<String, String> sinsurstatusMap = combMapMap.get("sinsurstatus");
        combMapMap.put("sinsurfilev.sinsurstatus", sinsurstatusMap);
        // The log record is created up front with the expected total so exportLog can later load
        // it by this id and fill in the outcome.
        this.exportLogId = ExportLogHelper.create("", "hcsi_calperson", getTotalSize(), "1");
        return BaseResult.success(null);
    }

    /**
     * Keys are "false" and "true", matching String.valueOf of a Boolean in packageData's combo
     * lookup.
     */
    private Map<String, String> getBooleanValue() {
        Map<String, String> valueMap = new HashMap<>(2);
        valueMap.put(Boolean.FALSE.toString(), SInsuranceInfoEnum.COMMON_NO.getErrInfo());
        valueMap.put(Boolean.TRUE.toString(), SInsuranceInfoEnum.COMMON_YES.getErrInfo());
        return valueMap;
    }

    /**
     * Loads one batch of detail records for one task; key must parse as a Long because it is
     * looked up in taskDisplaySchInfoMap.
     */
    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        long beginTime = System.currentTimeMillis();
        HRBaseServiceHelper socialDetailHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", ids);
        List<Map<String, Object>> dataList = new ArrayList<>(ids.size());
        Map<String, Object> displaySchInfoMap = taskDisplaySchInfoMap.get(Long.valueOf(key));
        String fields =null;
        String orderBy ="sinsurfilev.number asc";
        List<InsuredSumItem> sumItemList =null;
        // Without a scheme the default fields are used together with the default sum item list.
        if (displaySchInfoMap == null) {
            fields = selectProperties;
            sumItemList = SocialInsuranceCalHelper.assembleSumItemList();
        }else{
            // The scheme's ordering replaces the default "sinsurfilev.number asc" only when it is
            // non-empty.
            String schOrder = (String)displaySchInfoMap.get("orderBy");
            if(SITStringUtils.isNotEmpty(schOrder)){
                orderBy = schOrder;
            }
            fields = (String)displaySchInfoMap.get("selectProperties");
            Set<Long> sumItemIdSet = (Set<Long>)displaySchInfoMap.get("sumItemIdSet");
            QFilter sumItemFilter = new QFilter("id", "in", sumItemIdSet);
            sumItemList = SocialInsuranceCalHelper.getSumItemList(sumItemFilter);
        }
        // The field list already ends with a comma, so the fixed entry fields needed by
        // packageData for item values can be appended directly.
        DynamicObject[] detailArrays = socialDetailHelper.query(
                fields + "id,insuranceitem.id,numvalue,amountvalue,isnull,currency.id,storagetype",
                new QFilter[] { filter },orderBy);
        for (DynamicObject detail : detailArrays) {
            dataList.add(packageData(sumItemList,key,detail));
        }
        // Totals are added per batch right after packaging, so every row counted in the file is
        // also counted in the total row.
        calSumValue(key, dataList);
        logger.info(" queryData key is {}, cost time : {}",key,(System.currentTimeMillis()-beginTime));
        return dataList;
    }

    /**
     * Sequence numbers continue across batches from the batch's start index, so with start index
     * 200 the third row gets 203; on any exception the message is recorded and the whole batch is
     * returned as failed.
     */
    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        List<Map<String, Object>> dataList = dataBatch.getDataList();
        try {
            int startIndex = dataBatch.getStartIndex();
            for (int i = 0; i < dataList.size(); i++) {
                dataList.get(i).put("fseq", startIndex+i+1);
            }
            ExcelHelper.writeData(this.workbookInfo, dataBatch, this.exportResult);
        } catch (Exception e) {
            this.exportResult.addMessage(e.getMessage());
            return new BatchResult<Map<String, Object>>(false, dataList);
        }
        return new BatchResult<Map<String, Object>>(true, Collections.emptyList());
    }

    /**
     * Status 0 with a live workbook means success: totals are written, the file stored and the log
     * given its url; otherwise the log gets no url and the workbook is closed. Lock release and
     * dialog closing run on both paths.
     */
    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        Map<String, Object> cond = new HashMap<>(2);
        if (status == 0 && this.workbookInfo != null && this.workbookInfo.getWorkbook() != null) {
            this.writeSumData();
            // The view must be a list view, as the cast throws ClassCastException otherwise.
            String billFormId = ((IListView) view).getBillFormId();
            String url = ExcelHelper.storeFileAndGetSafeURL(view.getFormShowParameter().getAppId(),
                    billFormId, this.workbookInfo.getWorkbook(), this.workbookInfo.fullName());
            cond.put("url", url);

            this.exportLog(this.getTotalSize(), url, exportResult.generateMessage(255));
        } else {
            this.exportLog(0, "", this.exportResult.generateMessage(255));
            this.closeTask();
        }
        // 释放锁
        releaseSocialTaskMutexLock();
        processHandler.close(cond);
        GlobalParam.remove();
        return BaseResult.success(null);
    }

    @Override
    protected void appendLog(String msg) {
        logger.info(msg);
    }

    /**
     * Sums the batch into a local map first and only then merges into the shared map, so the lock
     * is held just for the merge; for example a batch with 100.50 and 20 adds 120.50 to a running
     * 1000 to give 1120.50.
     */
    private void calSumValue(String key,List<Map<String, Object>> dataList){
        Map<String,Object> batchSumValueMap = new HashMap<String,Object>(16);
        Set<String> fields = sumFieldsMap.get(key);
        for (Map<String, Object> data : dataList) {
            for (Map.Entry<String,Object> entry : data.entrySet()) {
                String itemIdStr = entry.getKey();
                if (fields.contains(itemIdStr)) {
                    Object value = entry.getValue();
                    if (value != null) {
                        addValueToMap(batchSumValueMap,itemIdStr,value);
                    }
                }
            }
        }
        // The lock serialises merges into sumValueMap, which batches for different or the same
        // task can reach at the same time.
        synchronized (this) {
            Map<String,Object> sumData = this.sumValueMap.computeIfAbsent(key, taskId-> new HashMap<String, Object>(16));

            for (Map.Entry<String,Object> entry : batchSumValueMap.entrySet()) {
                String itemIdStr = entry.getKey();
                Object value = entry.getValue();
                addValueToMap(sumData,itemIdStr,value);
            }
        }
    }

    /**
     * Both values are parsed from their string form into BigDecimal, so a non-numeric value throws
     * NumberFormatException; stored totals are always BigDecimal.
     */
    private void addValueToMap(Map<String,Object> batchSumValueMap,String key,Object value) {
        // 合计
        Object oldValue = batchSumValueMap.get(key);
        BigDecimal itemValue = new BigDecimal(String.valueOf(value));
        if (oldValue != null) {
            batchSumValueMap.put(key, new BigDecimal(String.valueOf(oldValue)).add(itemValue));
        } else {
            batchSumValueMap.put(key, itemValue);
        }
    }

    /**
     * Writes one total row per task that went through queryData, as a one-row batch whose data key
     * is the task key and whose size is the handled row count from dataItemMap.
     */
    private void writeSumData(){
        for (Map.Entry<String,Map<String, Object>> entry : this.sumValueMap.entrySet()) {
            String key = entry.getKey();
            Map<String,Object> value = entry.getValue();
            DataItem<Map<String, Object>> dataItem = this.dataItemMap.get(key);
            long num = dataItem.handleNum();
            // The handled count is a long parsed to int here, so a count above Integer.MAX_VALUE
            // would throw NumberFormatException.
            AssignDataBatch<Map<String, Object>> dataBatch = new AssignDataBatch<Map<String, Object>>(key,0,Integer.parseInt(String.valueOf(num)));
            //增加合计行数据
            value.put("fseq",ResManager.loadKDString("合计","SocialDetailDownLoadTask_3","sit-hcsi-business"));
            List<Map<String, Object>> sumData = new ArrayList<Map<String,Object>>();
            sumData.add(value);
            dataBatch.setDataList(sumData);
            ExcelHelper.writeData(this.workbookInfo, dataBatch, this.exportResult);
        }
    }

    /**
     * Turns one detail record into a row map: plain properties first (masked, or translated
     * through combo maps, then zero-normalised), then item values from the entry rows, then sum
     * items via the helper. An empty map is returned when no workbook or no sheet exists for the
     * task.
     */
    private Map<String, Object> packageData(List<InsuredSumItem> sumItemList,String key,DynamicObject detail) {
        Map<String, Object> row = new HashMap<>(16);
        if (propMap == null) {
            return row;
        }
        List<String> propList = getCurTaskPropList(key);
        if (propList == null) {
            return row;
        }
        List<InsuredStandard> insuredStandards = getCurTaskInsuredStandards(key);
        Set<String> insuranceItemIds = insuredStandards.stream().map(SocialInsuranceCalHelper::getColumnKey).collect(Collectors.toSet());
        for (String prop : propList) {
            if (this.ignoreProp.contains(prop)) {
                continue;
            }
            // Item columns are filled from the entry rows below, not from the record's own
            // properties.
            if (insuranceItemIds.contains(prop)) {
                continue;
            }
            IDataEntityProperty property = this.desensitizeMap.get(prop);
            if (property != null) {
                Object desensitizeValue = PrivacyCenterServiceHelper
                        .getDesensitizeValue(property, Lang.get().toString(), "EXPORT", detail, detail.get(prop));
                row.put(prop, desensitizeValue);
            } else {
                Object value = detail.get(prop);
                Map<String, String> combMap = combMapMap.get(prop);
                if (combMap != null) {
                    value = combMap.get(String.valueOf(value));
                }
                value = ConvertUtils.convertBigDecimalZero(value);
                row.put(prop, value);
            }

        }
        DynamicObjectCollection resultCol = detail.getDynamicObjectCollection("entryentity");
        for (DynamicObject itemResult : resultCol) {
            // The column key is "i" followed by the item id, for example item 1001 gives "i1001";
            // entries whose key is not among the task's item keys are dropped.
            String columnKey = "i" + itemResult.getString("insuranceitem.id");
            // Entries flagged isnull are skipped so their cell stays empty instead of showing
            // zero.
            if (insuranceItemIds.contains(columnKey) && !itemResult.getBoolean("isnull")) {
                String storageType = itemResult.getString("storagetype");
                // storagetype "number" reads numvalue; any other value, including null, reads
                // amountvalue.
                Object value = ("number".equals(storageType)) ? itemResult.get("numvalue") : itemResult.get("amountvalue");
                value = ConvertUtils.convertBigDecimalZero(value);
                row.put(columnKey, value);
            }
        }
        SocialInsuranceCalHelper.assembleSumItemData(sumItemList,row,null,resultCol,"2");
        return row;
    }

    /**
     * Returns null for a task without a sheet, which makes packageData return an empty row.
     */
    protected List<String> getCurTaskPropList(String key){
        return this.propMap.get(key);
    }

    /**
     * An unknown task yields a fresh empty list, so no item columns are filled for it.
     */
    protected List<InsuredStandard> getCurTaskInsuredStandards(String key){
        return this.insuredItemGroupByTask.getOrDefault(key,new ArrayList<>(10));
    }

    /**
     * Counts come from finalResult rather than the complete argument: total is successes plus
     * original failures, complete is successes.
     */
    private void exportLog(int complete, String url, String data) {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject dyn = BusinessDataReader.loadSingle(this.exportLogId, objType);
        List<Map<String, Object>> successResult = this.finalResult.getSuccessResult();
        dyn.set("total", successResult.size() + this.finalResult.getFailResultOriginal().size());
        dyn.set("complete", successResult.size());
        dyn.set("downloadurl", url);
        dyn.set("logs", data);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        BusinessDataWriter.save(objType, new Object[] { dyn });
    }

    /**
     * Splits the tasks: tasks with a scheme load it one by one through dealDisplaySchemaData, the
     * rest are loaded together in one helper call. The task records are then loaded and added to
     * socialTaskMap, first one kept on duplicate ids.
     */
    private Map<Long, List<InsuredStandard>> getTaskAndInsuranceItemGroupByTask(Map<Long,Map<String,Object>> taskSchInfoMap) {
        Map<Long, List<InsuredStandard>> taskMap = new HashMap<Long,List<InsuredStandard>>(socialTaskIds.size());
        if (this.socialTaskMap == null) {
            this.socialTaskMap = new LinkedHashMap<String, DynamicObject>(16);
        }
        if (this.socialTaskDisSchRelMap == null) {
            this.socialTaskDisSchRelMap = new HashMap<String,Long>(0);
        }
        List<Long> noSchTaskIdList = new ArrayList<Long>(socialTaskIds.size());
        for (Long taskId : socialTaskIds) {
            Long displaySchId = this.socialTaskDisSchRelMap.get(taskId.toString());
            if (displaySchId == null) {
                noSchTaskIdList.add(taskId);
                continue;
            }
            Map<String,Object> resultMap = DisplaySchemeService.getDisplaySchemaDataById(displaySchId,null);
            dealDisplaySchemaData(taskMap,resultMap,taskId,taskSchInfoMap);
        }
        if (noSchTaskIdList.size() > 0) {
            taskMap.putAll(SocialInsuranceCalHelper.getInsuranceItemAndCombinedItemInfoGroupByTasks(noSchTaskIdList, true));
        }

        List<DynamicObject> tasks = this.getTask(this.socialTaskIds);
        Map<String, DynamicObject> tempTaskMap = tasks.stream().collect(Collectors.toMap(task -> task.getString("id"), task -> task, (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        socialTaskMap.putAll(tempTaskMap);
        return taskMap;
    }

    /**
     * Removes the two item lists and "freezeColSet" from the scheme result, so what is stored in
     * taskSchInfoMap holds only the remaining scheme settings; insurance items come before sum
     * items in the task's list.
     */
    private void dealDisplaySchemaData(Map<Long, List<InsuredStandard>> taskMap, Map<String,Object> resultMap, Long taskId,Map<Long,Map<String,Object>> taskSchInfoMap) {
        List<InsuredStandard> itemList = new ArrayList<InsuredStandard>(10);
        List<InsuredStandard> insuranceItemList = (List<InsuredStandard>)resultMap.remove("insuranceItemList");
        List<InsuredStandard> sumItemList = (List<InsuredStandard>)resultMap.remove("sumItemList");
        itemList.addAll(insuranceItemList);
        itemList.addAll(sumItemList);
        taskMap.put(taskId,itemList);

        resultMap.remove("freezeColSet");
        taskSchInfoMap.put(taskId,resultMap);
    }

    /**
     * Tasks come back ordered by number descending; a null or empty result gives an empty list.
     */
    private List<DynamicObject> getTask(List<Long> socialTaskIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject[] taskDys = helper.query("id,mulsinsurstd,mulsinsurstdcfg,number", new QFilter("id", "in", socialTaskIds).toArray(),"number desc");
        if (taskDys == null || taskDys.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(taskDys);
    }

    private Map<Long, List<Long>> getStandardGroupByTask(List<DynamicObject> taskDys) {
        Map<Long, List<Long>> standardGroupByTask = new LinkedHashMap<Long,List<Long>>(taskDys.size());
        for (DynamicObject taskDy : taskDys) {
            DynamicObjectCollection standardDysInTask = taskDy.getDynamicObjectCollection("mulsinsurstd");
            List<Long> insuranceStandardIds = standardDysInTask.stream().map(baseData -> baseData.getLong("fbasedataid.id")).collect(Collectors.toList());
            standardGroupByTask.put(taskDy.getLong("id"), insuranceStandardIds);
        }
        return standardGroupByTask;
    }

    /**
     * 释放锁
     *
     * @return 是否全部释放成功
     */
    public boolean releaseSocialTaskMutexLock() {
        // Every task lock is released even when an earlier release fails; the result is true only
        // if all releases succeeded.
        boolean isRelease = true;
        for (Long taskId : this.socialTaskIds) {
            BaseResult<MutexLockInfo> result = MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), SocialOperationEnum.OP_EXPORTDETAIL.getOperationKey());
            isRelease = result.isSuccess() && isRelease;
        }
        return isRelease;
    }

    /**
     * 关闭文件流
     */
    public void closeTask() {
        // Only runs on the failure path; on success the workbook is handed to
        // storeFileAndGetSafeURL instead. An IOException is logged, not rethrown.
        if (workbookInfo != null && workbookInfo.getWorkbook() != null) {
            try {
                workbookInfo.getWorkbook().close();
            } catch (IOException e) {
                logger.error("SocialDetailDownLoadTask#closeTask error:",e);
            }
        }
    }

    /**
     * Builds a scheme task's columns in scheme row order with fseq first: item and sum item rows
     * map to the task's items (rows with no matching item are skipped), other rows become plain
     * columns and query fields. The fields, order and item id sets are stored in
     * taskDisplaySchInfoMap for queryData.
     */
    private List<ColumnEntity> getDisplaySchColumnList(Map<String,Object> displaySchInfoMap,Map<String, ColumnEntity> columnEntityGroupByListFieldKey,Map.Entry<Long,List<InsuredStandard>> entry) {
        List<InsuredStandard> itemList = entry.getValue();
        Map<String,Object> taskSchInfoMap = new HashMap<String,Object>(16);
        Long taskId = entry.getKey();
        List<ColumnEntity> columnEntityList = new ArrayList<ColumnEntity>(10);
        List<String> selectPropList = new ArrayList<String>(10);
        columnEntityList.add(columnEntityGroupByListFieldKey.get("fseq"));
        List<Map<String,String>> schInfoDataList = (List<Map<String,String>>)displaySchInfoMap.get("schInfoDataList");
        // Items are keyed by column key so scheme "field" values can find them; on duplicate keys
        // the first item wins.
        Map<String, InsuredStandard> itemMap = itemList.stream().collect(Collectors.toMap(SocialInsuranceCalHelper::getColumnKey, obj -> obj, (k1, k2) -> k1));
        ColumnEntity tempEntity = null;
        Set<Long> sumItemIdSet = new HashSet<Long>(16);
        Set<Long> insuranceItemIdSet = new HashSet<Long>(16);
        String showName = null;
        InsuredStandard temItem = null;
        for (Map<String,String> tempMap : schInfoDataList) {
            showName = tempMap.get("showname");
            String itemClassType = tempMap.get("itemclasstype");
            if("sitbs_insuranceitem".equals(itemClassType)
                    || "sitbs_sumitem".equals(itemClassType) ){
                temItem = itemMap.get(tempMap.get("field"));
                if (temItem == null) {
                    continue;
                }
                tempEntity = ExportDetailHelper.convertDynamicItemToColumnEntity(temItem);
                if (SITStringUtils.isNotEmpty(showName)) {
                    tempEntity.setListFieldName(showName);
                }
                columnEntityList.add(tempEntity);
                // Type "2" marks a sum item, whose id goes to the set queryData uses to load sum
                // item definitions.
                if ("2".equals(temItem.getType())) {
                    sumItemIdSet.add(temItem.getInsuredItemId());
                }else {
                    insuranceItemIdSet.add(temItem.getInsuredItemId());
                }
            }else{
                tempEntity = columnEntityGroupByListFieldKey.get(tempMap.get("field"));
                // The field is queried even when no list column exists for it, since buildEntity
                // still gives it a column.
                selectPropList.add(tempMap.get("field"));
                if (tempEntity != null) {
                    // The shared column entity is cloned so a scheme's display name doesn't rename
                    // the column for other tasks.
                    ColumnEntity copyEntity = tempEntity.clone();
                    if (SITStringUtils.isNotEmpty(showName)) {
                        copyEntity.setListFieldName(showName);
                    }
                    columnEntityList.add(copyEntity);
                }else{
                    columnEntityList.add(buildEntity(tempMap));
                }
            }
        }
        // Comma-terminated like selectProperties so queryData can append its fixed fields.
        String fields = String.join(",",selectPropList) +",";
        taskSchInfoMap.put("selectProperties",fields);//具体字段
        taskSchInfoMap.put("orderBy",displaySchInfoMap.get("orderBy"));//排序
        taskSchInfoMap.put("sumItemIdSet",sumItemIdSet);
        taskSchInfoMap.put("insuranceItemIdSet",insuranceItemIdSet);
        this.taskDisplaySchInfoMap.put(taskId,taskSchInfoMap);
        return columnEntityList;
    }

    /**
     * Builds a column for a scheme field missing from the list page: the scheme's display name
     * wins over the field name, the two date fields get a date type with "yyyy-MM-dd" format, and
     * every other field is text.
     */
    private ColumnEntity buildEntity(Map<String,String> tempMap) {
        ColumnEntity columnEntity = new ColumnEntity();
        String field = tempMap.get("field");
        columnEntity.setListFieldKey(field);
        if (SITStringUtils.isNotEmpty(tempMap.get("showname"))) {
            columnEntity.setListFieldName(tempMap.get("showname"));
        }else{
            columnEntity.setListFieldName(tempMap.get("fieldname"));
        }
        if ("sinsurfilev.bsed".equals(field) || "sinsurfilev.bsled".equals(field)) {
            columnEntity.setDataType(SitDataTypeEnum.DATE.getDataType());
            columnEntity.setDisplayFormatString("yyyy-MM-dd");
        }else {
            columnEntity.setDataType(SitDataTypeEnum.TEXT.getDataType());
        }
        return columnEntity;
    }


}
