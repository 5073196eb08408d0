/*
 * Builds the two-level tree of report columns that a display scheme can choose from, and enforces
 * the default-template flag among display schemes. queryItemNodeList places the results of
 * queryInsuranceItemList and querySumItemList under two fixed root nodes. The insurance side is
 * grouped by welfare type, and the sum side is a flat list of the org's sum items. countDefaultTpl
 * and cleanDefaultTpl share one filter builder, so the schemes counted as conflicting defaults are
 * exactly the ones whose flag gets cleared.
 */
package kd.sit.hcsi.business.scheme.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.common.helper.SumItemHelper;
import kd.sit.hcsi.business.scheme.dto.RptDisplayColumnEntity;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;

public class DisplaySchemeHelper {

    /**
     * Resource project name passed to ResManager when loading the localized captions of the two
     * root nodes.
     */
    private final static String SYSTEM_TYPE = "sit-hcsi-business";

    /**
     * Both root nodes are always returned, insurance first and sum second, even when a child list
     * is empty. A root's id equals its field value, whereas leaf ids come from record fields.
     */
    public static List<RptDisplayColumnEntity> queryItemNodeList(Long orgId){
        List<RptDisplayColumnEntity> itemNodeList = new ArrayList<>(2);
        List<RptDisplayColumnEntity> insuranceItemList = queryInsuranceItemList();
        List<RptDisplayColumnEntity> sumItemList = querySumItemList(orgId);
        RptDisplayColumnEntity insuranceItem = new RptDisplayColumnEntity();
        insuranceItem.setFieldValue("insuranceitem");
        insuranceItem.setId("insuranceitem");
        insuranceItem.setFieldTreeNodeText(ResManager.loadKDString("险种项目", "DisplaySchemeHelper_0", SYSTEM_TYPE));
        insuranceItem.setChildren(insuranceItemList);
        RptDisplayColumnEntity sumItem = new RptDisplayColumnEntity();
        sumItem.setFieldValue("sumitem");
        sumItem.setId("sumitem");
        sumItem.setFieldTreeNodeText(ResManager.loadKDString("合计项目", "DisplaySchemeHelper_1", SYSTEM_TYPE));
        sumItem.setChildren(sumItemList);
        itemNodeList.add(insuranceItem);
        itemNodeList.add(sumItem);
        return itemNodeList;
    }

    /**
     * 获取合计项目
     */
    public static List<RptDisplayColumnEntity> querySumItemList(Long orgId){
        // Each record becomes a flat leaf with source type "4" and item class sitbs_sumitem, in
        // the order SumItemHelper returns them. The leaf id is taken from "boid" rather than "id",
        // so sum items are identified by that value in the tree.
        DynamicObject[] sumItemObjs = SumItemHelper.getSumItemList(orgId);
        List<RptDisplayColumnEntity> sumItemList = new ArrayList<>(sumItemObjs.length);
        for (DynamicObject sumItemObj : sumItemObjs) {
            RptDisplayColumnEntity singleEntity = new RptDisplayColumnEntity();
            singleEntity.setFieldValue(sumItemObj.getString("number"));
            singleEntity.setId(sumItemObj.getString("boid"));
            singleEntity.setFieldTreeNodeText(sumItemObj.getString("name"));
            singleEntity.setFieldSourceType("4");
            singleEntity.setItemClassType("sitbs_sumitem");
            sumItemList.add(singleEntity);
        }
        return sumItemList;
    }

    /**
     * 获取合计项目编码
     */
    @Deprecated
    public static List<String> querySumitemNumberList(Long orgId){
        // Unlike querySumItemList, records with an empty number are dropped here, so the list can
        // be shorter than the number of sum items.
        DynamicObject[] sumItemObjs = SumItemHelper.getSumItemList(orgId);
        return Arrays.stream(sumItemObjs)
                .map(sumItemDy -> sumItemDy.getString("number"))
                .filter(SITStringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    public static List<RptDisplayColumnEntity> queryInsuranceItemList(){
        // The same country filter and status/enable filter are applied to both welfare types and
        // insurance items. An item whose welfare type fails these filters therefore never reaches
        // the tree.
        QFilter filter = new QFilter("country", "=", 1000001L);
        QFilter validFilter = new QFilter("status", "=", "C");
        validFilter.and("enable", "=", "1");
        PropertiesQueryInfo welfaretype = PropertiesQueryInfo.special("sitbs_welfaretype", new String[]{"number", "name", "id"});
        DynamicObject[] welfareTypeObjs = SitDataServiceHelper.commonQuery(welfaretype, new QFilter[]{filter, validFilter}, "number asc");
        // An empty result from either query yields a new empty list, never null.
        if (welfareTypeObjs == null || welfareTypeObjs.length == 0){
            return new ArrayList<>(0);
        }
        PropertiesQueryInfo itemInfo = PropertiesQueryInfo.special("sitbs_insuranceitem", new String[]{"number", "name", "group", "id"});
        DynamicObject[] itemObjs = SitDataServiceHelper.commonQuery(itemInfo, new QFilter[]{filter, validFilter}, "number asc");
        if (itemObjs == null || itemObjs.length == 0) {
            return new ArrayList<>(0);
        }
        // Items are bucketed by group id, and the buckets are matched against welfare-type ids
        // below. For example, items A and B with group.id 10 become the children of the type whose
        // id is 10.
        Map<Long, List<DynamicObject>> itemMap = Arrays.stream(itemObjs)
                .collect(Collectors.groupingBy(single -> single.getLong("group.id")));
        List<RptDisplayColumnEntity> insuranceItemList = new ArrayList<>(welfareTypeObjs.length);
        for (DynamicObject typeObj : welfareTypeObjs) {
            RptDisplayColumnEntity typeEntity = new RptDisplayColumnEntity();
            // Type nodes prefix both value and id with "type_", while the leaves below keep the
            // raw item number and id.
            typeEntity.setFieldValue("type_" + typeObj.getString("number"));
            typeEntity.setId("type_" + typeObj.getString("id"));
            typeEntity.setFieldTreeNodeText(typeObj.getString("name"));
            List<DynamicObject> itemList = itemMap.get(typeObj.getLong("id"));
            // A welfare type with no matching items is skipped entirely. The result therefore
            // holds only types that have children, in ascending number order.
            if (SITListUtil.isEmpty(itemList)){
                continue;
            }
            List<RptDisplayColumnEntity> itemChildList = new ArrayList<>(itemList.size());
            for (DynamicObject itemObj : itemList) {
                RptDisplayColumnEntity itemEntity = new RptDisplayColumnEntity();
                itemEntity.setFieldValue(itemObj.getString("number"));
                itemEntity.setId(itemObj.getString("id"));
                itemEntity.setFieldTreeNodeText(itemObj.getString("name"));
                itemEntity.setFieldSourceType("3");
                itemEntity.setItemClassType("sitbs_insuranceitem");
                itemChildList.add(itemEntity);
            }
            typeEntity.setChildren(itemChildList);
            insuranceItemList.add(typeEntity);
        }
        return insuranceItemList;
    }


    /**
     * Counts schemes in the same org that already carry the default flag for any of the given
     * welfare payers, excluding the scheme being edited.
     */
    public static int countDefaultTpl(Long id, String number, long orgId, List<Long> welfareIdList){
        List<QFilter> filters = getQueryDefaultTplFilter(id, number, orgId, welfareIdList);
        return SitDataServiceHelper.count("hcsi_displayscheme", filters, new String[]{"id"});
    }

    /**
     * Clears the default flag on every scheme matched by the shared filter and saves them in one
     * batch; no save is issued when nothing matches. The scheme identified by id or number is
     * excluded, so it keeps its own flag.
     */
    public static void cleanDefaultTpl(Long id, String number, Long orgId, List<Long> welfareIdList){
        PropertiesQueryInfo queryInfo = PropertiesQueryInfo.special("hcsi_displayscheme", new String[]{"id", "isdefaulttpl"});
        List<QFilter> filters = getQueryDefaultTplFilter(id, number, orgId, welfareIdList);
        DynamicObject[] displaySchemeObjs = SitDataServiceHelper.commonQuery(queryInfo, filters.toArray(new QFilter[]{}));
        if (displaySchemeObjs != null && displaySchemeObjs.length > 0){
            for (DynamicObject displaySchemeObj : displaySchemeObjs) {
                displaySchemeObj.set("isdefaulttpl", Boolean.FALSE);
            }
            HRBaseServiceHelper helper = HRBaseServiceHelper.create("hcsi_displayscheme");
            helper.save(displaySchemeObjs);
        }
    }


    /**
     * Combines same org, any welfare payer in welfareIdList, and default flag set into one filter.
     * A saved scheme is excluded by its id; when id is null, the scheme is excluded by number
     * instead.
     */
    private static List<QFilter> getQueryDefaultTplFilter(Long id, String number, long orgId, List<Long> welfareIdList){
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("welfarepayer.fbasedataid_id", "in", welfareIdList);
        filter.and("isdefaulttpl", "=", Boolean.TRUE);
        if (id != null) {
            filter.and("id", "!=", id);
        } else {
            filter.and("number", "!=", number);
        }
        return Collections.singletonList(filter);
    }

}
