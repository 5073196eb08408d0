/*
 * Shared lookups for detailed social insurance results, all marked deprecated.
 * getInsuredItemGroupByTaskFormDB loads declaration records by the keys of its input map, groups
 * their insurance item ids per record through DclRecordHelper, and hands the groups to
 * SocialInsuranceCalHelper for sorting into InsuredStandard lists. getInsurItemPrecisionMap asks
 * SocialInsuranceCalHelper for item info and maps each insured item id to its data rounding.
 */
package kd.sit.hcsi.business.common.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;

/**
 * @Description 详细结果算法的抽象,提供一些公共的查询按任务分组的查询等公共方法
 */
@Deprecated
public abstract class AbsDetailResultService {

    /**
     * 获取参保项目分组
     */
    @Deprecated
    public Map<Long, List<InsuredStandard>> getInsuredItemGroupByTaskFormDB(Map<Long, List<Long>> standardIdGroupByTask) {

        // Only the keys of the map are used, as hcsi_dclrecord primary keys; the id lists in the
        // values are not read.
        DynamicObject[] dclRecordDys = HRBaseServiceHelper.create("hcsi_dclrecord").loadDynamicObjectArray(standardIdGroupByTask.keySet().toArray());

        // Treats a null load as no records, so the grouping step receives an empty list.
        if (dclRecordDys == null) {
            dclRecordDys = new DynamicObject[]{};
        }
        Map<Long, List<Long>> insuranceItemGroupByTask = DclRecordHelper.getInsuranceItemGroupByTask(Arrays.asList(dclRecordDys));

        // Copies the entries into a map typed with Collection values, because a Map of List values
        // cannot be passed where a Map of Collection values is declared.
        Map<Long, Collection<Long>> recordIdAndItsInsuranceItemIdsMap = new HashMap<>(insuranceItemGroupByTask.size());
        insuranceItemGroupByTask.forEach((recordId, insuranceItemIds) -> recordIdAndItsInsuranceItemIdsMap.put(recordId, insuranceItemIds));
        return SocialInsuranceCalHelper.getSortedInsuranceItemIdsByTask(recordIdAndItsInsuranceItemIdsMap, false);
    }

    /**
     * 获取本次计算的参保项目的精度
     */
    @Deprecated
    public static Map<Long, Integer> getInsurItemPrecisionMap(Set<Long> allInsurItemIdSet,
                                                              Collection<Long> insurTypeIds) {
        Map<Long, InsuredStandard> sortedItemInfo = SocialInsuranceCalHelper.getItemInfo(allInsurItemIdSet);
        // If two entries share an insured item id, the first rounding value is kept and later ones
        // are dropped.
        return sortedItemInfo.values().stream().collect(Collectors.toMap(InsuredStandard::getInsuredItemId, InsuredStandard::getDataRound, (oldVal, newVal) -> oldVal));
    }


}
