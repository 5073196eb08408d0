/*
 * Finds the display scheme for a social insurance task through the task's welfare payer, and turns
 * a scheme's entry rows into grid settings: column keys, frozen columns, a sort clause, a
 * highlight colour, and the business and sum items to show. getDisplaySchemaInfoListFromCacheOrDB
 * first tries the page cache, where every value is stored under a name plus "_" plus the scheme
 * id. On a miss it calls getDisplaySchemaDataById, which queries the scheme, builds the settings
 * and writes them back, so the next call for the same id on the same view is served from the
 * cache. clearPageCache removes these per-scheme entries.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * @description 展示方案相关
 */
public class DisplaySchemeService {
    private static final Log log = LogFactory.getLog(DisplaySchemeService.class);
    public static final String FIELDTYPE_PERSON = "1";
    public static final String FIELDTYPE_FILE = "2";
    public static final String FIELDTYPE_INSURANCEITEM = "3";
    public static final String FIELDTYPE_SUMITEM = "4";
    /**
     * An entry whose order is "0" is left out of the sort clause. In getOrderBy an order of "2"
     * sorts descending, and any other value sorts ascending.
     */
    public static final String NO_ORDER = "0";
    public static final String DESC_ORDER = "2";

    /**
     * 根据社保任务获取结果归集展示方案
     * @param taskId 任务id
     * @return 展示方案id
     */
    public static Long getDisplaySchemaIdByTaskId(final Long taskId){

        DynamicObject taskObj = getSinsurTask(taskId);

        // 社保福利待遇任务查询不到, 则不加载展示方案
        if(taskObj == null){
            return null;
        }

        // 通过任务-缴纳社保福利业务组织获取相关展示方案数据
        QFilter filter = new QFilter("welfarepayer.fbasedataid_id", "=", taskObj.getLong("welfarepayer.id"));
        // Only schemes with status "C" and enable "1" for the task's welfare payer are considered.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        // Sorting on isdefaulttpl descending puts a default template first, and number descending
        // breaks ties. With schemes A (default, number 001) and B (not default, number 009), A is
        // at index 0 even though B has the higher number.
        DynamicObjectCollection result = helper.queryOriginalCollection("id,number,isdefaulttpl", new QFilter[]{filter}, "isdefaulttpl desc,number desc");

        // 没有获取到展示方案
        if(result.size() == 0){
            return null;
        }

        // 优先使用默认方案
        return result.get(0).getLong("id");
    }

    /**
     * 根据社保任务id获取社保任务
     * @return 社保任务数据
     */
    public static DynamicObject getSinsurTask(final Long taskId){
        // 社保福利待遇任务
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // Loads only the id and the welfare payer id, which are the fields
        // getDisplaySchemaIdByTaskId reads.
        return helper.queryOriginalOne("id,welfarepayer.id", taskId);
    }

    public static int count(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        // Counts display schemes that match the single filter, passed on as a one-element array.
        return helper.count("hcsi_displayscheme", filter.toArray());
    }

    /**
     * 从缓存或者根据方案Id获取反馈需要的数据
     * @param displaySchId 方案id：缓存中没有数据时从数据库获取
     * @param view 单据视图对象
     * @return 结果集: orderBy、freezeColSet、insuranceItemList、sumItemList、schInfoDataList、orderByFieldSet、highlightColor
     */
    public static Map<String, Object> getDisplaySchemaInfoListFromCacheOrDB(Long displaySchId, final IFormView view){
        log.info("getDisplaySchemaInfoListFromCacheOrDB start,displaySchId = {}",displaySchId);

        SITPageCache pageCache = new SITPageCache(view);
        Map<String, Object> resultMap = new HashMap<>(5);
        // 数据缓存
        String schJsonStr = (String) pageCache.get("schInfoDataList_" + displaySchId, String.class);
        if (SITStringUtils.isNotEmpty(schJsonStr)) {
            List<Map<String, String>> schInfoDataList = SerializationUtils.fromJsonStringToList(schJsonStr, Map.class);
            String orderBy = (String) pageCache.get("orderBy_" + displaySchId, String.class);
            String freezeJsonStr = (String) pageCache.get("freezeColSet_" + displaySchId, String.class);
            Set<String> freezeColSet = new HashSet<String>(16);
            if (SITStringUtils.isNotEmpty(freezeJsonStr)) {
                freezeColSet = (Set<String>)SerializationUtils.fromJsonString(freezeJsonStr, Set.class);
            }

            String insuranceItemJsonStr = (String) pageCache.get("insuranceItemList_" + displaySchId, String.class);
            List<InsuredStandard> insuranceItemList = null;
            if (SITStringUtils.isNotEmpty(insuranceItemJsonStr)) {
                insuranceItemList = SerializationUtils.fromJsonStringToList(insuranceItemJsonStr, InsuredStandard.class);
            }else {
                insuranceItemList = new ArrayList<>(0);
            }

            String sumItemJsonStr = (String) pageCache.get("sumItemList_" + displaySchId, String.class);
            List<InsuredStandard> sumItemList = null;
            if (SITStringUtils.isNotEmpty(sumItemJsonStr)) {
                sumItemList = SerializationUtils.fromJsonStringToList(sumItemJsonStr, InsuredStandard.class);
            }else {
                sumItemList = new ArrayList<>(0);
            }

            String orderByFieldSetStr = (String) pageCache.get("orderByFieldSet_" + displaySchId, String.class);
            Set<String> orderByFieldSet = new HashSet<String>(16);
            if(SITStringUtils.isNotEmpty(orderByFieldSetStr)){
                orderByFieldSet = (Set<String>)SerializationUtils.fromJsonString(orderByFieldSetStr, Set.class);
            }

            resultMap.put("orderBy", orderBy);
            resultMap.put("freezeColSet", freezeColSet);
            resultMap.put("insuranceItemList", insuranceItemList);
            resultMap.put("sumItemList", sumItemList);
            resultMap.put("schInfoDataList", schInfoDataList);
            resultMap.put("orderByFieldSet", orderByFieldSet);
            // 高亮颜色
            String highlightColor = (String) pageCache.get("highlightColor_" + displaySchId, String.class);
            resultMap.put("highlightColor", highlightColor);
        }else {
            // On a miss the data is read from the database, and the page cache is passed along so
            // the result gets stored for later calls.
            resultMap = getDisplaySchemaDataById(displaySchId, pageCache);
        }
        log.info("getDisplaySchemaInfoListFromCacheOrDB end,displaySchId = {}",displaySchId);
        return resultMap;
    }

    /**
     * 根据展示方案获取反馈结果页面的相关设置信息
     * @param displaySchId 展示方案id
     * @param pageCache 页面缓存对象：传值则缓存
     * @return 结果集: orderBy、freezeColSet、insuranceItemList、sumItemList、schInfoDataList、highlightColor、orderByFieldSet
     */
    public static Map<String, Object> getDisplaySchemaDataById(final Long displaySchId, final SITPageCache pageCache){

        // 根据displaySchemaId获取结果归集展示方案相关数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        QFilter filter = new QFilter("id", "=", displaySchId);
        String fields = "id,ishighlight,highlightcolor,entryentity.itemclasstype,"
                + "itemclass.number,itemclass.name,itemclass.id,"
                + "entryentity.showname,entryentity.isfreeze,entryentity.order,"
                + "entryentity.priority,entryentity.ishide";
        // Entries come back in ascending seq order, so schInfoDataList keeps the row order of the
        // scheme. The sort clause is ordered by priority later, in getOrderBy.
        DynamicObject result = helper.queryOne(fields, new QFilter[]{filter}, "entryentity.seq asc");

        List<Map<String, String>> schInfoDataList = new ArrayList<>(10);
        Map<String, String> itemMap = null;
        List<Map<String, String>> sortList = new ArrayList<>(5);
        // 业务项id、汇总项id及冻结列
        Set<Long> insuranceItemSet = new HashSet<Long>(16);
        Set<Long> sumItemSet = new HashSet<Long>(16);
        Set<String> freezeColSet = new HashSet<String>(16);
        String highlightColor = null;
        // If no scheme is found, every collection stays empty, the sort clause becomes null and
        // only fseq is frozen.
        if(!HRObjectUtils.isEmpty(result)){
            for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
                boolean isHide = entry.getBoolean("ishide");
                String field = entry.getString("itemclass.number");
                String fieldName = entry.getString("itemclass.name");
                long itemClassId = entry.getLong("itemclass.id");
                // Rows with no item number, an item id that is not positive, or the hide flag set
                // produce no column, no frozen column and no sort term.
                if(SITStringUtils.isEmpty(field) || itemClassId <= 0 || isHide){
                    // 属性字段为空或者隐藏，不显示
                    continue;
                }
                // The number is trimmed so the column key and the frozen-column name are the same
                // string.
                field = field.trim();
                itemMap = new HashMap<>(6);
                String itemClassType = entry.getString("itemclasstype");
                itemMap.put("itemclasstype", itemClassType);
                itemMap.put("fieldname", fieldName);
                itemMap.put("showname", entry.getString("showname"));
                itemMap.put("order", entry.getString("order"));// 排序方式
                itemMap.put("priority", entry.getString("priority"));// 优先级
                schInfoDataList.add(itemMap);

                //区分业务项的gridfield
                if("sitbs_insuranceitem".equals(itemClassType)){
                    insuranceItemSet.add(itemClassId);
                    if(entry.getBoolean("isfreeze")){
                        freezeColSet.add("i" + itemClassId);
                    }
                    itemMap.put("field", "i" + itemClassId);
                } else if("sitbs_sumitem".equals(itemClassType)){
                    sumItemSet.add(itemClassId);
                    if(entry.getBoolean("isfreeze")){
                        freezeColSet.add("s" + itemClassId);
                    }
                    itemMap.put("field", "s" + itemClassId);
                }else {
                    if(entry.getBoolean("isfreeze")){
                        freezeColSet.add(field);
                    }
                    itemMap.put("field", field);
                }
                // 0表示不排序，其它均是排序
                if(!NO_ORDER.equals(entry.getString("order"))){
                    sortList.add(itemMap);
                }
            }
            // The colour is kept only when the highlight flag is set; otherwise highlightColor
            // stays null.
            if(result.getBoolean("ishighlight")){
                highlightColor = result.getString("highlightcolor");
            }
        }
        // 冻结fseq列
        freezeColSet.add("fseq");

        Set<String> orderByFieldSet = new HashSet<String>(16);
        // 排序
        String orderBy = getOrderBy(sortList, orderByFieldSet);
        // 查询目前有效的业务项
        List<InsuredStandard> insuranceItemList = new ArrayList<>(InsuranceItemHelper.getInsuranceItemInfo(Optional.of(insuranceItemSet)).values());
        // 查询目前有效的汇总项
        QFilter sumItemFilter = new QFilter("id", "in", sumItemSet);
        sumItemFilter.and("iscurrentversion", "=", "1");
        List<InsuredStandard> sumItemList = SocialInsuranceCalHelper.getInsuredSumItemList(sumItemFilter);

        Map<String, Object> resultMap = new HashMap<>(8);
        resultMap.put("orderBy", orderBy);
        resultMap.put("freezeColSet", freezeColSet);
        resultMap.put("insuranceItemList", insuranceItemList);
        resultMap.put("sumItemList", sumItemList);
        resultMap.put("schInfoDataList", schInfoDataList);
        resultMap.put("highlightColor", highlightColor);
        resultMap.put("orderByFieldSet", orderByFieldSet);

        // A null pageCache means the result is returned without being cached.
        if(pageCache != null) {
            // 放入缓存
            pageCache.put("orderBy_" + displaySchId, orderBy);
            pageCache.put("orderByFieldSet_" + displaySchId, SerializationUtils.toJsonString(orderByFieldSet));
            pageCache.put("freezeColSet_" + displaySchId, SerializationUtils.toJsonString(freezeColSet));
            pageCache.put("insuranceItemList_" + displaySchId, SerializationUtils.toJsonString(insuranceItemList));
            pageCache.put("sumItemList_" + displaySchId, SerializationUtils.toJsonString(sumItemList));
            // This entry is the one the cache reader checks to decide on a hit.
            pageCache.put("schInfoDataList_" + displaySchId, SerializationUtils.toJsonString(schInfoDataList));
            pageCache.put("highlightColor_" + displaySchId, highlightColor);
        }
        return resultMap;
    }

    /**
     * 获取方案维护的业务项id和显示名
     */
    public static Map<Long,String> getDisplaySchemaInsuranceItemIdAndShowName(Long displaySchId){
        // 根据displaySchemaId获取结果归集展示方案相关数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_displayscheme");
        QFilter filter = new QFilter("id", "=", displaySchId);
        String fields = "entryentity.ishide,entryentity.showname,"
                        + "entryentity.itemclasstype,itemclass.name,itemclass.id";
        // This query gives no sort order, so the map holds entries in the order the query returns
        // them.
        DynamicObject result = helper.queryOne(fields, filter.toArray());
        if(result == null
                || result.getDynamicObjectCollection("entryentity") == null
                || result.getDynamicObjectCollection("entryentity").size() == 0) {
            // A missing scheme or a scheme with no entries gives an empty map.
            return new LinkedHashMap<>(0);
        }
        Map<Long, String> orderedItemIdAndShowNameMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : result.getDynamicObjectCollection("entryentity")) {
            // Only visible rows whose type is business item are taken. A repeated item id replaces
            // the display name but keeps the position where the id first appeared.
            if (!entry.getBoolean("ishide") && "sitbs_insuranceitem".equals(entry.getString("itemclasstype"))) {
                String showName = entry.getString("showname");
                String srcName = entry.getString("itemclass.name");
                // An empty display name falls back to the item's own name.
                String lastShowName = SITStringUtils.isEmpty(showName) ? srcName : showName;
                orderedItemIdAndShowNameMap.put(entry.getLong("itemclass.id"), lastShowName);
            }
        }
        return orderedItemIdAndShowNameMap;
    }

    /**
     * 根据展示方案获取orderby
     */
    private static String getOrderBy(List<Map<String, String>> sortList, Set<String> orderByFieldSet){
        // With no sortable entries the clause is null rather than an empty string.
        if(sortList == null || sortList.size() == 0){
            return null;
        }
        // 根据优先级排序
        Collections.sort(sortList, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> map1, Map<String, String> map2) {
                return Integer.parseInt(map1.get("priority")) - Integer.parseInt(map2.get("priority"));
            }
        });
        // 拼接orderBy
        StringBuilder orderSb = new StringBuilder();
        // Example: {field i1001, order 2, priority 2} and {field name, order 1, priority 1} give
        // "name asc,i1001 desc,".
        for (Map<String, String> tempMap : sortList) {
            orderByFieldSet.add(tempMap.get("field"));
            orderSb.append(tempMap.get("field"));
            if(DESC_ORDER.equals(tempMap.get("order"))){
                orderSb.append(' ').append("desc");
            }else {
                orderSb.append(' ').append("asc");
            }
            orderSb.append(',');
        }
        // Drops the trailing comma; sortList is never empty here, so the builder holds at least
        // one character.
        return orderSb.substring(0, orderSb.length() - 1);
    }

    /**
     * 清空页面缓存数据
     */
    public static void clearPageCache(SITPageCache pageCache, Long displaySchId) {
        // A null cache is a no-op.
        if(pageCache == null) {
            return;
        }
        pageCache.remove("orderBy_" + displaySchId);
        pageCache.remove("freezeColSet_" + displaySchId);
        pageCache.remove("insuranceItemList_" + displaySchId);
        pageCache.remove("sumItemList_" + displaySchId);
        pageCache.remove("schInfoDataList_" + displaySchId);
        pageCache.remove("highlightColor_" + displaySchId);
    }
}
