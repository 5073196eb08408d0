/*
 * Backs the social-insurance adjustment-data pages by building QFilter conditions and running
 * queries against calculation persons (hcsi_calperson), adjustment values (hcsi_sinsuradjdata),
 * adjustment records (hcsi_sinsuradjrec) and insurance standard, configuration and item entities.
 * Paging runs loadGridData → getPageData → assemblePersonAdjustDataMap, which counts and pages the
 * matching persons; assemblePersonDataMap and assembleAdjustDataMap then gather per-person text
 * and per-file item values, and addAdjustEntryData writes them into the grid's entry rows. State
 * shared between requests sits in one app-cache region per task, keyed by task and page id: the
 * item column definitions, the current search text and the total row count.
 * assembleAndCacheItemMap must cache the item definitions before paging, because with an empty
 * item map no person rows are added. deleteAdjustData removes adjustment values, blanks the
 * matching calculated results and appends audit details to the adjustment records.
 */
package kd.sit.hcsi.business.caladjust.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.caladjust.constants.AdjustDataConstants;
import kd.sit.hcsi.common.enums.CalPersonStatusEnum;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Stateless holder of static helpers; every method opens its own HRBaseServiceHelper or cache
 * handle, so callers can use them in any order except where the paging cache described in each
 * method is involved.
 */
public class AdjustDataHelper {

    /**
     * Receives the per-step timing lines written while a grid page is assembled, plus the error
     * raised when an item value cannot be formatted.
     */
    private static final Log logger = LogFactory.getLog(AdjustDataHelper.class);

    /**
     * 查询计算人员信息
     *
     * @param selectInfo 查询字段
     * @param filter     filter
     * @return 计算人员数据
     */
    public static List<DynamicObject> queryCalPersonInfo(String selectInfo, QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Results come back ordered by file number ascending, the same ordering used by the paged
        // query, so lists from both paths line up.
        DynamicObject[] calPersonDys = helper.query(selectInfo, filter.toArray(), "filenumberdb asc");
        // A null array is turned into an empty mutable list so callers can iterate and add without
        // a null check.
        if (calPersonDys == null) {
            return new ArrayList<>(0);
        }
        // Copies into a new ArrayList, so the caller may add or remove entries; Arrays.asList
        // alone would be fixed-size.
        return new ArrayList<>(Arrays.asList(calPersonDys));
    }

    /**
     * 加载计算人员信息
     *
     * @param filter mQFilter
     * @return 计算人员数据
     */
    public static List<DynamicObject> loadCalPersonInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Loads full objects rather than selected fields; Arrays.asList returns a fixed-size list,
        // so callers may replace elements but not add or remove them.
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * 获取计算人员过滤条件
     *
     * @param calPersons 计算人员id
     * @param taskId     计算任务id
     * @return 过滤条件
     */
    public static QFilter getCalPersonFilter(List<Object> calPersons, Long taskId, boolean isView) {
        // Each id is converted through its string form, so Integer, Long or numeric String ids all
        // work; a non-numeric value or a null element throws NumberFormatException.
        List<Long> personIdList = calPersons.stream().map(single -> Long.parseLong(single + ""))
                .collect(Collectors.toList());
        return getValidCalPersonFilter(personIdList, taskId, isView);
    }

    /**
     * 获取有效的计算人员过滤条件
     *
     * @param personIdList 人员idList
     * @param taskId       任务id
     * @param isView       是否查看，非查看时只取未计算的人员
     * @return 过滤条件
     */
    public static QFilter getValidCalPersonFilter(List<Long> personIdList, Long taskId, boolean isView) {
        // The task condition is the base; other conditions are attached to it.
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        // Outside view mode only persons with calstatus "0" are kept, matching the other filters
        // here that select persons still open for adjustment.
        if (!isView) {
            filter.and("calstatus", "=", "0");
        }
        // With a null or empty id list no id restriction is added, so the filter then matches
        // every person of the task rather than none.
        if (!CollectionUtils.isEmpty(personIdList)) {
            // The id condition is built first and the task filter ANDed onto it, so the returned
            // object is the id filter carrying the task and status conditions.
            QFilter calPersonFilter = new QFilter("id", "in", personIdList);
            calPersonFilter.and(filter);
            filter = calPersonFilter;
        }
        return filter;
    }

    /**
     * 根据档案编号和计算任务id获取计算人员过滤条件
     *
     * @param sInsurFileNumbers 档案编号
     * @param taskId            计算任务id
     * @return 过滤条件
     */
    public static QFilter getCalPersonFilterByFileNumberAndTaskId(Collection<String> sInsurFileNumbers, Long taskId) {
        // Selects persons of the task by file number that are still at calstatus "0"; the file
        // numbers are matched against the filenumberdb column.
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("filenumberdb", "in", sInsurFileNumbers)
                .and("calstatus", "=", "0");
    }

    /**
     * 根据档案boid和计算任务id获取计算人员过滤条件
     *
     * @param sInsurFileBoIds 档案boids
     * @param taskId          计算任务id
     * @return 过滤条件
     */
    public static QFilter getCalPersonFilterByFileBoIdAndTaskId(Collection<Long> sInsurFileBoIds, Long taskId) {
        // Same as the file-number variant but matches the file's boid through the sinsurfilev
        // reference, again restricted to calstatus "0".
        return new QFilter("sinsurtask.id", "=", taskId)
                .and("sinsurfilev.boid", "in", sInsurFileBoIds)
                .and("calstatus", "=", "0");
    }

    /**
     * 获取计算人员过滤条件
     *
     * @param calPersons 计算人员id
     * @return 过滤条件
     */
    public static QFilter getCalPersonFilterForAdjust(Collection<Object> calPersons) {
        // Matches by person id only, with no task or status condition, so the caller is
        // responsible for any status check.
        return new QFilter("id", "in", calPersons);
    }

    /**
     * 获取计算人员过滤条件
     *
     * @param calTaskIds 任务id
     * @return 过滤条件
     */
    public static QFilter getCalPersonFilterByTaskId(Collection<Long> calTaskIds) {
        // One id gives an equality condition and any other size gives an "in" condition; an empty
        // collection therefore produces an "in" over nothing.
        return calTaskIds.size() == 1 ? new QFilter("sinsurtask.id", "=", calTaskIds.iterator().next())
                : new QFilter("sinsurtask.id", "in", calTaskIds);
    }

    /**
     * 查询社保标准项目的定义
     *
     * @param selectInsuranceStandardInfo 查询字段
     * @param insuranceStandardFilter     insuranceStandardFilter
     * @return insuranceStandardInfo社保标准项目数据
     */
    public static DynamicObject[] queryInsuranceStandardInfo(String selectInsuranceStandardInfo, QFilter insuranceStandardFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstd");
        // Returns the raw array from the query, unwrapped, so callers handle it directly.
        return helper.query(selectInsuranceStandardInfo, insuranceStandardFilter.toArray());
    }

    /**
     * 获取社保标准项目的定义过滤条件
     *
     * @param insurStdIds 所有社保标准
     * @return 过滤条件
     */
    public static QFilter getInsuranceStandardFilter(Collection<Long> insurStdIds) {
        return new QFilter("id", "in", insurStdIds);
    }

    /**
     * 查询社保标准配置信息
     *
     * @param selectInsuranceStandardCfgInfo      查询字段
     * @param insuranceStandardCfgInfoFilter insuranceStandardCfgInfoFilter
     * @return insuranceStandardCfgInfo社保标准配置数据
     */
    public static List<DynamicObject> queryInsuranceStandardCfgInfo(String selectInsuranceStandardCfgInfo, QFilter insuranceStandardCfgInfoFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        DynamicObject[] insuranceStandardCfgInfo = helper.query(selectInsuranceStandardCfgInfo, insuranceStandardCfgInfoFilter.toArray());
        // Wraps the query result in a fixed-size list view.
        return Arrays.asList(insuranceStandardCfgInfo);
    }

    /**
     * 查询调整数据明细记录
     *
     * @param selectInfo                       调整数据查询字段
     * @param adjustDataDetailRecordQFilter 调整数据查询条件
     * @return 调整数据明细记录
     */
    public static List<DynamicObject> queryAdjustDataDetailRecord(String selectInfo, QFilter adjustDataDetailRecordQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        // Detail rows are ordered newest operation first, then by item id descending, so the
        // latest change per item appears before older ones.
        return helper.queryOriginalCollection(selectInfo, adjustDataDetailRecordQFilter.toArray(),
                "entryentity.operatetime desc, entryentity.insuranceitem.id desc");
    }

    /**
     * 获取社保标准配置过滤条件
     *
     * @param insurTypeIdLinedSet 险种id
     * @return 过滤条件
     */
    public static QFilter getInsuranceStandardCfgInfoFilter(Collection<Long> insurTypeIdLinedSet) {
        // Keeps enabled configurations of the given insurance types whose entry data source is
        // "C".
        return new QFilter("insurtype.id", "in", insurTypeIdLinedSet)
                .and("enable", "=", "1")
                .and("rentryentity.datasrc", "=", "C");
    }

    /**
     * 获取调整数据查询条件
     *
     * @param adjustDataId 调整数据id
     * @return 过滤条件
     */
    public static QFilter getAdjustDataDetailRecordQFilter(Long adjustDataId) {
        // Matches a single adjustment record by its primary id.
        return new QFilter("id", "=", adjustDataId);
    }

    /**
     * 获取调整数据记录信息
     *
     * @param filter filter
     * @return 调整数据记录信息
     */
    public static List<DynamicObject> querySocInsuranceAdjustDataRecordInfo(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        // Loads full adjustment record objects including their detail entries, which
        // deleteAdjustData later appends to and saves.
        return Arrays.asList(helper.loadDynamicObjectArray(filter.toArray()));
    }

    /**
     * 获取社保档案id集合过滤条件
     *
     * @param socInsuranceFileIdColl socInsuranceFileIdColl
     * @param calTaskId calTaskId
     * @return FilterQFilter
     */
    public static QFilter sInsureAdjustDataRecordQFilter(Collection<Object> socInsuranceFileIdColl, Long calTaskId) {
        // Restricts adjustment records to the given files within one calculation task.
        return new QFilter("sinsurfile.id", "in", socInsuranceFileIdColl)
                .and("sinsurtask.id", "=", calTaskId);
    }

    /**
     * 获取过滤条件
     * 保险项目id集合获取调整数据
     *
     * @param insurItemIds insurItemIds
     * @param insurTypeIds insurTypeIds
     * @param insurTypeAttrIds insurTypeAttrIds
     * @return FilterQFilter
     */
    public static QFilter getInsuranceItemQFilter(Collection<Long> insurItemIds, Collection<Long> insurTypeIds, Collection<Long> insurTypeAttrIds) {
        // All three conditions must hold: the item id, its type-attribute id and its group id must
        // each be in the supplied collections.
        return new QFilter("id", "in", insurItemIds)
                .and("insurancetypeattr.id", "in", insurTypeAttrIds)
                .and("group.id", "in", insurTypeIds);
    }

    /**
     * Collects the distinct insurance item ids that have adjustment values in the task.
     */
    public static List<Long> getAdjustItemIdByTask(Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("insuranceitem.id", new QFilter[]{filter});
        // No adjustment data yields an empty mutable list instead of null.
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // A Set removes duplicates because many files can adjust the same item; the resulting list
        // order is not defined.
        Set<Long> itemIdSet = dynamicObjects.stream().map(obj -> obj.getLong("insuranceitem.id"))
                .collect(Collectors.toSet());
        return new ArrayList<>(itemIdSet);

    }

    /**
     * 查询保险项目信息
     *
     * @param selectInfo           查询字段
     * @param insuranceItemQFilter insuranceItemQFilter
     * @return insuranceItemInfo 保险项目数据
     */
    public static List<DynamicObject> queryInsuranceItemInfo(String selectInfo, QFilter insuranceItemQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        return helper.queryOriginalCollection(selectInfo, insuranceItemQFilter.toArray());
    }

    /**
     * Loads insurance property objects by primary id; an empty or null id collection returns an
     * empty list without querying.
     */
    public static List<DynamicObject> queryInsurPropBy(Collection<Long> pkIds) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return new ArrayList<>(0);
        } else {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceprop");
            DynamicObject[] insurancePropDys = helper.loadDynamicObjectArray(new QFilter("id", "in", pkIds).toArray());
            return Arrays.asList(insurancePropDys);
        }
    }

    /**
     * Fills entryEntities with one page of persons that have adjustment data and returns the page
     * index actually used, which can differ from the requested one after clamping or stepping
     * back.
     */
    public static int getPageData(String searchText, int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long taskId, String personPageId, String opKey) {
        Map<String, String> rowsIdMap = new HashMap<>(16);
        long start = System.currentTimeMillis();
        // The cached item definitions supply the item ids that become the dynamic "key_" columns
        // of each row.
        Map<Long, Map<String, Object>> itemMap = getCacheItemMap(taskId, personPageId);
        Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(pageRows);
        Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
        // An empty file list means no file restriction; this call fills itemDataMap and
        // matchPersonDataMap as output parameters and caches the total count.
        pageIndex = assemblePersonAdjustDataMap(new ArrayList<>(0), itemDataMap, matchPersonDataMap, taskId, personPageId, pageRows, pageIndex, searchText, opKey);
        logger.info("assemblePersonAdjustDataMap end cost:{} ms", System.currentTimeMillis() - start);
        // No matching persons leaves the grid empty and reports page 1.
        if (matchPersonDataMap.size() == 0) {
            return 1;
        }
        // Person ids keep the order of matchPersonDataMap, a LinkedHashMap, so rows appear in
        // file-number order.
        List<Long> personIdList = matchPersonDataMap.keySet().stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // rowsIdMap maps absolute row index to person id while rows are added.
        addAdjustEntryData(rowsIdMap, pageRows, entryEntities, pageIndex, itemMap.keySet(), matchPersonDataMap, personIdList, itemDataMap);
        return pageIndex;
    }

    /**
     * Rebuilds the visible page of the adjustment grid and updates the model's paging state to
     * match.
     */
    public static void loadGridData(Long taskId, String personPageId, IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String opKey) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        // Existing rows are cleared first so rows from the previous page do not remain.
        entryEntities.clear();
        // The stored search text is reused so paging keeps the filter last entered on this page.
        String searchText = getCacheSearchText(taskId, personPageId);
        int newPageIndex = getPageData(searchText,pageRows, entryEntities, pageIndex, taskId
                , personPageId, opKey);
        // 获取缓存的人员数
        int rowCount = getCacheAdjustDataCount(taskId, personPageId);
        logger.info("rowCount:{},entryEntities.size:{}", rowCount, entryEntities.size());
        // Absolute index of the page's first row, e.g. page 3 with 20 rows per page gives (3 - 1)
        // * 20 = 40.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        // 更换页码
        pageCache.put("currentPageIndex", newPageIndex + "");
        // Total row count, start index and page size tell the grid how many pages exist and where
        // this page sits.
        dataEntity.getDataEntityState().setEntryRowCount("entryentity", rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex("entryentity", startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRows);
    }

    /**
     * Reads the total row count cached for this task and page; a missing cache region or a missing
     * value both give 0.
     */
    public static int getCacheAdjustDataCount(Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        return count == null ? 0 : count;
    }

    /**
     * Returns the stored search text for this task and page, or "" when the region or value is
     * missing or empty, so callers can pass it to the filter builders without a null check.
     */
    public static String getCacheSearchText(Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return "";
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = appCache.get(cacheKey, String.class);
        if (SITStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * Stores the search text under the same key getCacheSearchText reads; nothing is stored when
     * the task's cache region is unavailable.
     */
    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        appCache.put(cacheKey, searchText);
    }

    /**
     * Removes the search text and row count for this page; the cached item definitions under the
     * "adjustdataitem_" key are left in place.
     */
    public static void clearCache(Long taskId, String pageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String countCacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, pageId);
        appCache.remove(cacheKey);
        appCache.remove(countCacheKey);
    }

    /**
     * 组装 matchPersonDataMap 数据
     *
     * @param fileIdList       fileIdList
     * @param itemDataMap      itemDataMap
     * @param matchPersonDataMap  matchPersonDataMap
     * @param taskId           taskId
     * @param personPageId     personPageId
     * @param pageSize         pageSize
     * @param pageIndex        pageIndex
     * @param searchText       searchText
     * @param opKey            opKey
     * @return 新分页
     */
    public static int assemblePersonAdjustDataMap(List<Long> fileIdList
            , Map<Long, Map<Long, Object>> itemDataMap, Map<String, Map<String, String>> matchPersonDataMap, Long taskId,
                                                  String personPageId, int pageSize,int pageIndex, String searchText, String opKey) {
        // An empty fileIdList means every file in the task that has adjustment data.
        List<Long> adjustDataFileIdList = getAdjustDataFileIdList(taskId, fileIdList);
        // Without any adjustment data the cached count is reset to 0 so the grid shows no pages.
        if (SITListUtil.isEmpty(adjustDataFileIdList)) {
            // 缓存总数据
            cacheAdjustDataCount(taskId, personPageId, 0);
            // 返回第一页
            return 1;
        }
        long start = System.currentTimeMillis();
        // Counts persons with the same filters as the page query, so the total and the pages
        // agree.
        int count = getCalPersonDyObjCount(adjustDataFileIdList, searchText, taskId, opKey);
        logger.info("getCalPersonDyObjCount cost:{} ms", System.currentTimeMillis() - start);
        cacheAdjustDataCount(taskId, personPageId, count);
        // When all rows fit on one page the requested index is reset, e.g. 8 rows with page size
        // 20 always shows page 1.
        if (count < pageSize) {
            pageIndex = 1;
        }

        start = System.currentTimeMillis();
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList, taskId, searchText, pageSize, pageIndex, opKey);

        logger.info("getCalPersonDyObjListByPageSize cost:{} ms", System.currentTimeMillis() - start);

        // 当前页无数据时向前翻页
        while (SITListUtil.isEmpty(calPersonDyObjList)) {
            // Once the index has reached 0 and the page is still empty, the index is reset to 1
            // and the loop ends, which guarantees termination.
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            } else {
                pageIndex--;
            }
            calPersonDyObjList = getCalPersonDyObjListByPageSize(adjustDataFileIdList, taskId, searchText, pageSize, pageIndex, opKey);
        }

        logger.info("calPersonDyObjList.size:{}", calPersonDyObjList.size());
        start = System.currentTimeMillis();
        // Builds the display maps and also fills itemDataMap with the per-file item values used
        // when rows are added.
        Map<String, Map<String, String>> personDataMap = assemblePersonDataMap(itemDataMap, calPersonDyObjList, taskId, personPageId);
        logger.info("assemblePersonDataMap cost:{} ms", System.currentTimeMillis() - start);
        // Results are copied into the caller's map because the return value carries the page
        // index.
        matchPersonDataMap.putAll(personDataMap);
        return pageIndex;
    }

    /**
     * 组装人员数据
     *
     * @param itemDataMap          itemDataMap
     * @param calPersonDyObjList   calPersonDyObjList
     * @param taskId               taskId
     * @param personPageId         personPageId
     * @return calPersonSimpleDataMap
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                          List<DynamicObject> calPersonDyObjList,
                                                                          Long taskId,
                                                                          String personPageId) {
        // A LinkedHashMap keeps the persons in the order they were loaded, which is file-number
        // ascending.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if (SITListUtil.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }
        // Persons are keyed by their file boid for the memo lookup and the adjustment value query.
        List<Long> fileIdList = calPersonDyObjList.stream().map(single ->
                single.getLong("sinsurfilev.boid")).collect(Collectors.toList());
        // One query fetches the memos for all files on the page instead of one query per person.
        Map<Long, String> memoMap = assembleAdjustMemoMap(fileIdList, taskId);
        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String fileId = obj.getString("sinsurfilev.boid");
            // Keys are person ids as strings; a repeated person id reuses and overwrites the same
            // map.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("namedb"));
            dataMap.put("filenumber", obj.getString("filenumberdb"));
            dataMap.put("empnumber", obj.getString("empnumberdb"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            // Stores both the raw status code and its description, which is what the grid
            // displays.
            dataMap.put("calstatusname", CalPersonStatusEnum.getDescByCode(obj.getString("calstatus")));
            dataMap.put("sinsurfile", fileId);
            dataMap.put("sinsurstd", obj.getString("sinsurstdv.name"));
            // The memo map is keyed by Long, so the string boid is parsed back; files without an
            // adjustment record get a null memo.
            dataMap.put("memo", memoMap.get(Long.parseLong(fileId)));
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        // Item values are only fetched when item definitions were cached for this page.
        Map<Long, Map<String, Object>> itemMap =  getCacheItemMap(taskId, personPageId);
        if (itemMap == null || itemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }
        List<Long> itemIds = itemMap.keySet().stream().collect(Collectors.toList());
        // 查询调整数据
        Map<Long, Map<Long, Object>> itemDataMapTemp = AdjustDataHelper.assembleAdjustDataMap(taskId, fileIdList, itemIds);
        // Fills the caller's map, keyed by file boid, which addAdjustEntryData reads afterwards.
        itemDataMap.putAll(itemDataMapTemp);
        return calPersonSimpleDataMap;
    }

    /**
     * Maps each file to the memo of its adjustment record in the task.
     */
    private static Map<Long, String> assembleAdjustMemoMap(List<Long> fileIdList, Long taskId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", fileIdList);
        DynamicObjectCollection adjustRecordObjs = helper.queryOriginalCollection("sinsurfile.id,memo", new QFilter[]{filter});
        if (SITListUtil.isEmpty(adjustRecordObjs)) {
            return new HashMap<>(0);
        }
        // Expects at most one record per file in the task; Collectors.toMap throws
        // IllegalStateException when a file id repeats.
        return adjustRecordObjs.stream().collect(Collectors.toMap(adjustRecord -> adjustRecord.getLong("sinsurfile.id"),
                adjustRecord -> adjustRecord.getString("memo")));
    }

    /**
     * Returns only the persons whose file has at least one non-empty item value, keeping the input
     * order.
     */
    private static Map<String, Map<String, String>> assembleItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
                                                                        Map<String, Map<String, String>> calPersonSimpleDataMap) {
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            // The file id stored under "sinsurfile" links a person to its entry in itemDataMap.
            String fileId = entry.getValue().get("sinsurfile");
            Map<Long, Object> dataMap = itemDataMap.get(Long.parseLong(fileId));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            // A file whose values are all null or empty is dropped, the same rule
            // addAdjustEntryData applies to rows.
            boolean isEmpty = checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }
        return resultDataMap;
    }

    /**
     * 按照计算任务和档案id组装调整数据结果集
     * 没调整数据的情况为 null
     *
     * @param taskId    计算任务id
     * @param fileBoIds 档案boId
     * @param itemIds   保险项目id
     * @return key=档案id, value=保险项目id与调整值
     */
    public static Map<Long, Map<Long, Object>> assembleAdjustDataMap(Long taskId, Collection<Long> fileBoIds, Collection<Long> itemIds) {
        // Start time for the query timing log.
        long st = System.currentTimeMillis();
        // Any null argument gives an empty map, so callers get no placeholder entries in that
        // case.
        if (taskId == null || fileBoIds == null || itemIds == null) {
            return new HashMap<>(0);
        }
        // Every requested file gets an entry even without adjustment data, in the iteration order
        // of fileBoIds.
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        for (Long fileId : fileBoIds) {
            coverResultMap.put(fileId, new HashMap<>(16));
        }
        // 初始化调整数据
        initEmptyItemValue(coverResultMap, itemIds);
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", fileBoIds);
        filter.and("insuranceitem.id", "in", itemIds);
        String fields = "sinsurfile.id,insuranceitem.id,adjvalue,sinsurtask.id";
        // Loads only the four fields needed, restricted to the task, the files and the items
        // together.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hcsi_sinsuradjdata", fields, new QFilter[]{filter});
        logger.info("querycalresultcoverdata_finish,cost:{} ms", System.currentTimeMillis() - st);
        // With no stored adjustments the null placeholders are returned as they are.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return coverResultMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            // The query is limited to the requested files, so each result file id has a seeded
            // entry.
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("sinsurfile.id"));
            BigDecimal value = obj.getBigDecimal("adjvalue");
            // A null value or any zero such as 0.00 becomes BigDecimal.ZERO; other values keep
            // their stored scale.
            value = value == null || BigDecimal.ZERO.compareTo(value) == 0 ? BigDecimal.ZERO : value;
            // Overwrites the null placeholder for that item with the stored value.
            itemMap.put(obj.getLong("insuranceitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * Sets every given item to null in every inner map; existing values are overwritten, so it
     * must run before real values are filled in.
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, Collection<Long> itemIds) {
        for (Map.Entry<Long, Map<Long, Object>> entry : itemResultMap.entrySet()) {
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }

    /**
     * 分页获取dyList
     *
     * @param fileIdList 档案idList
     * @param taskId     任务id
     * @param pageSize   分页大小
     * @param pageIndex  当前页
     * @return calPersonDyObjList
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> fileIdList, Long taskId, String searchText,
                                                                       int pageSize, int pageIndex, String opKey) {
        // Uses the same filters as getCalPersonDyObjCount so the page content matches the cached
        // total.
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId, opKey);

        // Selects only the columns shown in the grid, plus the file boid used to join adjustment
        // values.
        StringBuilder fields = new StringBuilder("id");
        fields.append(",")
                .append("filenumberdb").append(",")
                .append("namedb").append(",")
                .append("empnumberdb").append(",")
                .append("calstatus").append(",")
                .append("sinsurfilev.boid").append(",")
                .append("sinsurstdv").append(".name");

        QFilter[] filters = calPersonFilters.toArray(new QFilter[0]);
        // Ordered by file number ascending; the loader receives pageIndex - 1 together with
        // pageSize, so the page numbers used in this class start at 1.
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hcsi_calperson", fields.toString(), filters, "filenumberdb asc", (pageIndex - 1), pageSize);
        // A null or empty result becomes an empty mutable list, which drives the step-back loop in
        // assemblePersonAdjustDataMap.
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * 获取符合查询条件的数据总数
     *
     * @param fileIdList 档案idList
     * @param searchText 查询文本
     * @param taskId     任务id
     * @return 数据总数
     */
    public static int getCalPersonDyObjCount(List<Long> fileIdList, String searchText, Long taskId, String opKey) {
        // Counts rows directly instead of loading them, so the total is cheap even for large
        // tasks.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(fileIdList, searchText, taskId, opKey);
        return helper.count("hcsi_calperson", calPersonFilters.toArray(new QFilter[0]));
    }

    /**
     * @param fileIdList 档案idList
     * @param searchText 查询文本
     * @param taskId     任务id
     * @return 通用查询filter
     */
    public static List<QFilter> getCalPersonFilters(List<Long> fileIdList, String searchText, Long taskId, String opKey) {
        // The returned filters are passed together as one array to the load and count calls.
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter personFilter = new QFilter("sinsurtask.id", "=", taskId);
        // An empty file list leaves the file condition out, so every person of the task can match.
        if (!SITListUtil.isEmpty(fileIdList)) {
            personFilter.and("sinsurfilev.boid", "in", fileIdList);
        }
        // 人员权限过滤
        filterList.add(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));

        // 查询文本不为空
        if (SITStringUtils.isNotEmpty(searchText)) {
            // The search text matches as a substring of file number, name or employee number, e.g.
            // "102" matches file number "A1020"; the text is inserted into the pattern unchanged.
            QFilter filterLike = new QFilter("filenumberdb", "like", "%" + searchText + "%");
            filterLike.or("namedb", "like", "%" + searchText + "%");
            filterLike.or("empnumberdb", "like", "%" + searchText + "%");
            filterList.add(filterLike);
        }
        // The task condition is added last but applies together with the other filters.
        filterList.add(personFilter);
        return filterList;
    }

    /**
     * 通过taskId获取所有存在的档案id
     *
     * @param taskId   任务id
     * @param fileIdList 档案idList
     * @return 档案id
     */
    public static List<Long> getAdjustDataFileIdList(Long taskId, List<Long> fileIdList) {
        // Returns the distinct file ids that have adjustment values in the task, optionally
        // limited to the given files.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        // Without a file list the query covers the whole task.
        if (!SITListUtil.isEmpty(fileIdList)) {
            filter.and("sinsurfile.id", "in", fileIdList);
        }
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("sinsurfile.id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // Several item rows per file collapse into one id through the Set; order is not defined.
        Set<Long> fileIdSet = dynamicObjects.stream().map(obj -> obj.getLong("sinsurfile.id"))
                .collect(Collectors.toSet());
        return new ArrayList<>(fileIdSet);
    }

    /**
     * 获取人员存在的档案boId
     *
     * @param personIdList 计算人员idList
     * @return 档案boId
     */
    public static List<Long> getCalPersonFileIdList(List<Long> personIdList) {
        // Returns the file boid of each given person; duplicates are not removed.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("sinsurfilev.boid", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // The list has one entry per returned person, in query order.
        return personObjs.stream().map(obj -> obj.getLong("sinsurfilev.boid")).collect(Collectors.toList());
    }

    /**
     * 将调整数据新值转换
     *
     * @param rowsIdMap         rowsIdMap
     * @param pageRows          pageRows
     * @param entryEntities     entryEntities
     * @param pageIndex         pageIndex
     * @param itemIdSet         itemIdSet
     * @param matchPersonDataMap matchPersonDataMap
     * @param personIdList      personIdList
     */
    private static void addAdjustEntryData(Map<String, String> rowsIdMap, int pageRows,
                                           DynamicObjectCollection entryEntities,
                                           int pageIndex, Set<Long> itemIdSet,
                                           Map<String, Map<String, String>> matchPersonDataMap,
                                           List<Long> personIdList,
                                           Map<Long, Map<Long, Object>> itemDataMap) {
        // Starts one below the page's first absolute index, because the counter is incremented
        // before use; e.g. page 2 with 20 rows makes the first added row 20.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        for (Long personId : personIdList) {
            // personIdList comes from matchPersonDataMap keys, so each lookup finds a map.
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            String fileId = personMap.get("sinsurfile");
            // Item values are keyed by file boid, which the person map stores as a string.
            Map<Long, Object> itemMap = itemDataMap.get(Long.parseLong(fileId));
            // Persons without values, or whose values are all empty, get no row, so a page can
            // show fewer rows than pageRows.
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if (isEmpty) {
                continue;
            }
            rowIndex++;
            // addNew appends the row to the grid collection and returns it for filling.
            DynamicObject singleEntry = entryEntities.addNew();
            String fileNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            String sinsurstd = personMap.get("sinsurstd");
            String memo = personMap.get("memo");
            String status = personMap.get("calstatusname");
            // The file boid goes into idstr, which row actions can read to find the file.
            singleEntry.set("idstr", fileId);
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fileNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);
            singleEntry.set("sinsurstd", sinsurstd);
            singleEntry.set("memo", memo);
            singleEntry.set("status", status);
            // 动态字段新值赋值
            addItemFieldData(singleEntry, itemIdSet, itemMap);
            // Records which person sits at each absolute row index.
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    /**
     * Writes each item's value into the dynamic column "key_<itemId>" of the row.
     */
    private static void addItemFieldData(DynamicObject singleEntry, Set<Long> itemIdSet, Map<Long, Object> itemDataMap) {
        try {
            for (Long itemId : itemIdSet) {
                String key = "key_" + itemId;
                Object value = itemDataMap.get(itemId);
                // A null value leaves the column untouched, so items without an adjustment stay
                // blank.
                if (value != null) {
                    // The value passes through BigDecimal to get a plain decimal string without
                    // exponent, e.g. 1.5E+3 becomes "1500".
                    singleEntry.set(key, new BigDecimal(value.toString()).toPlainString());
                }
            }
        } catch (Exception exception) {
            logger.error("date parse error", exception);
        }
    }

    /**
     * True when every value is null or empty by ObjectUtils.isEmpty; a BigDecimal zero counts as
     * data, so a zero adjustment still shows a row.
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!ObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Reads the item definitions for this task and page, keyed by item id, each holding the fields
     * written in assembleAndCacheItemMap.
     */
    public static Map<Long, Map<String, Object>> getCacheItemMap(Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        // A missing cache region gives an empty map, which makes paging add no rows.
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        String itemMapStr = appCache.get(cacheKey, String.class);
        // The value was stored as a Base64-serialised map by cacheItemMap and is cast back to the
        // same type.
        return (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(itemMapStr);
    }

    /**
     * Builds the adjustable item definitions for the task and caches them for the page; it must
     * run before the grid is paged.
     */
    public static void assembleAndCacheItemMap(Long taskId, String pageId) {
        Map<Long, Map<String, Object>> itemMap = new LinkedHashMap<>(16);
        // Each insured standard of the task carries one item with its data source, type, scale and
        // rounding.
        List<InsuredStandard> insuredStandards =
                SocialInsuranceCalHelper.getInsuranceItemInfoGroupByTask(taskId);
        for (InsuredStandard insuredStandard : insuredStandards) {
            // Only items whose data source is in AdjustDataConstants.ADJUST_DATA_SRC become
            // adjustable columns.
            if (AdjustDataConstants.ADJUST_DATA_SRC.contains(insuredStandard.getDataSrc())) {
                // One entry per item id; a later standard with the same item overwrites the
                // earlier fields.
                Map<String, Object> dataMap = itemMap.computeIfAbsent(insuredStandard.getInsuredItemId(),
                        map -> new HashMap<>(16));
                dataMap.put("itemId", insuredStandard.getInsuredItemId());
                dataMap.put("itemName", insuredStandard.getInsuredItemName());
                dataMap.put("dataType", insuredStandard.getDataTypeId());
                dataMap.put("scale", insuredStandard.getScale());
                dataMap.put("roundType", insuredStandard.getDataRound());
            }
        }
        // The LinkedHashMap keeps the order of the standards, which the cached columns then
        // follow.
        cacheItemMap(itemMap, taskId, pageId);
    }

    /**
     * Serialises the item map to Base64 because the cache holds it as a String; nothing is stored
     * when the region is unavailable.
     */
    public static void cacheItemMap(Map<Long, Map<String, Object>> itemMap, Long taskId, String personPageId) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "adjustdataitem_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(itemMap));
    }

    /**
     * Writes the total row count read back by getCacheAdjustDataCount.
     */
    private static void cacheAdjustDataCount(Long taskId, String personPageId, int count) {
        ISITAppCache appCache = SITAppCache.get(String.format(Locale.ROOT, "viewadjustdata_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "viewadjustdatacount_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, count);
    }

    /**
     * Deletes the adjustment values of the selected files, blanks the matching calculated results
     * and logs each removal as a detail of the file's adjustment record.
     */
    public static void deleteAdjustData(Long taskId, List<String> selectedFileIdList, String opKey) {
        // 第一步 筛选出taskId任务下所有还未计算的人员，以及其中符合权限的人员
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single)).
                collect(Collectors.toList());
        // Only uncomputed persons the user may operate on are processed; other selected files are
        // left as they are.
        DynamicObjectCollection validPersonList = getValidDeletePersonObjList(fileIdList, taskId, opKey);
        // 所有有效人员ID集合
        List<Long> validPersonIdList = new ArrayList<>(validPersonList.size());
        // 所有有效档案ID集合
        List<Long> validFileIdList = new ArrayList<>(validPersonList.size());
        // Both lists are filled in parallel, one person and its file per iteration.
        for (DynamicObject personObj : validPersonList) {
            // 人员ID
            validPersonIdList.add(personObj.getLong("id"));
            // 档案ID
            validFileIdList.add(personObj.getLong("sinsurfilev.boid"));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        // Later steps use this filter for both the snapshot and the delete, so both cover exactly
        // the valid files.
        filter.and("sinsurfile.id", "in", validFileIdList);
        // 档案与之对应的调整项目的ID
        Map<Long, List<Long>> fileItemMap = new HashMap<>(validFileIdList.size());
        // 档案和对应的调整项目，还有原数据
        Map<Long, Map<Long, Object>> oldAdjDataMap = new HashMap<>(16);
        // Values are read before the delete so the old values can be written into the adjustment
        // records afterwards.
        DynamicObjectCollection fileAdjDataObjs = helper.queryOriginalCollection("sinsurfile.id,insuranceitem.id,adjvalue", new QFilter[]{filter});
        for (DynamicObject adjDataObj : fileAdjDataObjs) {
            long fileId = adjDataObj.getLong("sinsurfile.id");
            long itemId = adjDataObj.getLong("insuranceitem.id");
            Object adjValue = adjDataObj.get("adjvalue");
            // ID不存在会创建一个
            List<Long> itemIdList = fileItemMap.computeIfAbsent(fileId, single -> new ArrayList<>(0));
            Map<Long, Object> oldDataMap = oldAdjDataMap.computeIfAbsent(fileId, single -> new HashMap<>(0));
            oldDataMap.put(itemId, adjValue);
            itemIdList.add(itemId);
        }
        // 删除表单数据
        helper.deleteByFilter(new QFilter[]{filter});
        // 查询调整记录
        QFilter recFilter = new QFilter("sinsurfile.id", "in", validFileIdList)
                .and("sinsurtask.id", "=", taskId);
        List<DynamicObject> adjDataRecordDyList = querySocInsuranceAdjustDataRecordInfo(recFilter);
        // Keyed by file id; Collectors.toMap throws IllegalStateException if a file has more than
        // one record in the task.
        Map<Long, DynamicObject> adjDataRecordDyMap = adjDataRecordDyList.stream()
                .collect(Collectors.toMap(adjDataRecordDy -> adjDataRecordDy.getLong("sinsurfile.id"), Function.identity()));
        // 获取计算人员数据
        String selectCalPersonInfo = "id,sinsurfilev.boid,sinsurstdv.id,employee.id,namedb,empnumberdb,sinsurperiod.id,"
                + "welfarepayer.id,storagetype,insuranceitem.id,amountvalue,numvalue,isnull,datasrc";
        // Reloads the valid persons with their result entries, again limited to calstatus "0", so
        // the results can be edited and saved.
        List<DynamicObject> calPersonInfoList = queryCalPersonInfo(selectCalPersonInfo, getValidCalPersonFilter(validPersonIdList, taskId, false));
        // 当前日期
        Date nowDate = new Date();
        for(DynamicObject calPersonInfo : calPersonInfoList){
            long fileId = calPersonInfo.getLong("sinsurfilev.boid");
            List<Long> itemIdList = fileItemMap.get(fileId);
            // Persons whose file had no adjustment values are skipped and their records are not
            // touched.
            if (SITListUtil.isEmpty(itemIdList)) {
                continue;
            }
            DynamicObjectCollection resultEntryEntity = calPersonInfo.getDynamicObjectCollection("entryentity");
            DynamicObject recordDyObj = adjDataRecordDyMap.get(fileId);
            DynamicObjectCollection recordDetails = recordDyObj.getDynamicObjectCollection("entryentity");
            // 修改人及修改时间
            recordDyObj.set("modifier",RequestContext.get().getCurrUserId());
            recordDyObj.set("modifytime",nowDate);
            // 更新金额
            for (DynamicObject resultEntry : resultEntryEntity) {
                Long insuranceItemId = resultEntry.getLong("insuranceitem.id");
                if (itemIdList.contains(insuranceItemId)) {
                    // One detail row is appended per removed item value.
                    DynamicObject adjRecordObj = recordDetails.addNew();
                    boolean isNumber = "number".equals(resultEntry.getString("storagetype"));
                    if (isNumber) {
                        resultEntry.set("numvalue", null);
                    } else {
                        resultEntry.set("amountvalue", null);
                    }
                    resultEntry.set("amountvalue", null);
                    // The result entry is flagged as having no value once its adjustment is
                    // removed.
                    resultEntry.set("isnull", Boolean.TRUE);
                    // 添加调整记录数据
                    Map<Long, Object> adjDataMap = oldAdjDataMap.get(fileId);
                    adjRecordObj.set("insuranceitem",insuranceItemId);
                    // The old value comes from the snapshot taken before the delete; the new value
                    // is null because the adjustment is gone.
                    adjRecordObj.set("oldvalue",adjDataMap.get(insuranceItemId));
                    adjRecordObj.set("oldvalueisnull",Boolean.FALSE);
                    adjRecordObj.set("newvalue",null);
                    adjRecordObj.set("operator",RequestContext.get().getCurrUserId());
                    adjRecordObj.set("operatetime",nowDate);
                }
            }
            calPersonInfo.set("entryentity", resultEntryEntity);
        }
        // Persons are updated before the records are saved, both after the adjustment values have
        // already been deleted.
        helper = new HRBaseServiceHelper("hcsi_calperson");
        helper.update(calPersonInfoList.toArray(new DynamicObject[0]));
        // Records of every valid file are saved, including ones whose persons were skipped above.
        Collection<DynamicObject> recordObjs = adjDataRecordDyMap.values();
        helper = new HRBaseServiceHelper("hcsi_sinsuradjrec");
        helper.save(recordObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 获取删除的有效人员数据
     *
     * @param taskId    任务id
     * @param fileIdList 档案idList
     * @param opKey      opKey
     * @return calPersonObjs
     */
    public static DynamicObjectCollection getValidDeletePersonObjList(List<Long> fileIdList, Long taskId, String opKey) {
        // Selects persons of the task for the given files that are still at calstatus "0" and that
        // pass the user's data rule for the operation.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfilev.boid", "in", fileIdList);
        filter.and("calstatus", "=", "0");
        //筛选具有权限的
        filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
        // Only id and file boid are fetched, as the delete needs nothing more.
        return helper.queryOriginalCollection("id,sinsurfilev.boid",
                new QFilter[]{filter});
    }

    /**
     * 通过fileIdList任务下的所有的计算人员idList
     *
     * @param selectedFileIdList selectedFileIdList
     * @param taskId             任务id
     * @param opKey              opKey
     * @return List
     */
    public static List<Object> getPersonIdByFileId(List<String> selectedFileIdList, Long taskId, String opKey) {
        // Returns the ids of uncomputed, authorized persons of the task for the selected files;
        // ids are Long values typed as Object.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("calstatus", "=", "0");
        // File ids arrive as strings from the page and are parsed, so a non-numeric entry throws
        // NumberFormatException.
        List<Long> fileIdList = selectedFileIdList.stream().map(single -> Long.parseLong(single))
                .collect(Collectors.toList());
        filter.and("sinsurfilev.boid", "in", fileIdList);
        // 筛选具有权限的
        filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).
                collect(Collectors.toList());
    }

    /**
     * 查询待删除的符合权限的调整数据条数
     *
     * @param taskId       任务id
     * @param fileIdList   档案idList
     * @param operateKey   操作key
     * @return 勾选删除数据条数
     */
    public static int querySelectAdjustData(Long taskId, List<Long> fileIdList, String operateKey) {
        // 根据计算人员获取有权限的档案
        Set<Long> authoredFileBoIds = getAuthoredFileBoIds(taskId, fileIdList, operateKey);
        // 再根据有权限档案和计算任务id统计
        QFilter filter = new QFilter("sinsurtask.id", "=", taskId);
        filter.and("sinsurfile.id", "in", authoredFileBoIds);
        HRBaseServiceHelper adjHelper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        return adjHelper.count("hcsi_sinsuradjdata", filter.toArray());
    }

    /**
     * Returns the distinct file boids of persons in the task that pass the data rule; unlike the
     * delete filters this one has no calstatus condition.
     */
    public static Set<Long> getAuthoredFileBoIds(Long taskId, List<Long> fileIdList, String operateKey) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter adjDataFilter = new QFilter("sinsurtask.id", "=", taskId);
        adjDataFilter.and("sinsurfilev.boid", "in", fileIdList);
        adjDataFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operateKey));
        DynamicObjectCollection calPersonDys
                = helper.queryOriginalCollection("sinsurfilev.boid", adjDataFilter.toArray());
        // No permitted persons give an empty set, so the following count uses an empty "in" list.
        if (calPersonDys != null && !calPersonDys.isEmpty()) {
            return calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("sinsurfilev.boid")).collect(Collectors.toSet());
        } else {
            return new HashSet<>(0);
        }
    }

    /**
     * 有调整权限下的计算人员id
     *
     * @param personIdList personIdList
     * @param operateKey operateKey
     * @return personIdList
     */
    public static List<Object> getCalPersonIdsWithAdjustAuthor(List<Object> personIdList, String operateKey) {
        // A null or empty input returns an empty list without querying.
        if (personIdList == null || personIdList.isEmpty()) {
            return new ArrayList<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter idFilter = new QFilter("id", "in", personIdList);
        QFilter filter = getAdjustFilter(operateKey);
        // The adjust filter is ANDed onto the id condition, keeping only persons eligible for
        // adjustment.
        idFilter.and(filter);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id", new QFilter[]{idFilter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // distinct removes repeated ids while keeping the query order.
        return personObjs.stream().map(calPersonDy -> calPersonDy.getLong("id")).distinct()
                .collect(Collectors.toList());
    }

    /**
     * Eligible for adjustment means uncomputed (calstatus "0"), isadjust set to true and allowed
     * by the data rule of the operation.
     */
    public static QFilter getAdjustFilter(String operateKey) {
        QFilter filter = new QFilter("calstatus", "=", "0");
        filter.and("isadjust", "=", Boolean.TRUE);
        filter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operateKey));
        return filter;
    }

    /**
     * Returns the file boid of every person matching the filter; the list may contain duplicates.
     */
    public static List<Long> queryCalPersonFileIds(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("sinsurfilev.boid", new QFilter[]{filter});
        if (SITListUtil.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // One entry per matching person, in query order.
        return personObjs.stream().map(single -> single.getLong("sinsurfilev.boid")).collect(Collectors.toList());
    }
}
