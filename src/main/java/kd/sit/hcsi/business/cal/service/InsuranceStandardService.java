/*
 * Static helpers for social insurance calculation and declaration. One resolves the standard
 * version ids for a task given in a parameter map, and one builds a DclPersonCacheDTO from a
 * declaration record. The third gathers, for each standard version, the rounding type of each
 * insurance item into a Guava table, and can also collect item names into a map supplied by the
 * caller.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.entity.StdResultInfoDTO;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;

public class InsuranceStandardService {
    /**
     * 获取任务参与人员满足的执行档政id
     * @param customMap param
     * @return List
     */
    public static List<Long> getInsurStdVIdsOfCalPerson(Map<String, Object> customMap) {
        // The value is turned into a string and parsed, so a Long or a numeric String both work. A
        // missing key gives "null", and parseLong throws on it.
        Long taskId = Long.parseLong(String.valueOf(customMap.get("taskId")));

        return SocialInsuranceCalHelper.getStandardVIdsBy(taskId);
    }

    /**
     * 获取DclPersonCacheDTO
     * @param customMap param
     * @return dto
     */
    public static DclPersonCacheDTO getDclPersonCacheDTO(Map<String, Object> customMap) {
        // Parsed the same way as taskId: a missing dclRecordId makes parseLong throw.
        Long recordId = Long.parseLong(String.valueOf(customMap.get("dclRecordId")));

        // 申报记录DY
        List<DynamicObject> dclRecordDys = DclRecordHelper.queryDclRecordsByQFilter(new QFilter("id","=" ,recordId));

        DclPersonCacheDTO dclPersonCacheDTO = new DclPersonCacheDTO();
        // If the record is missing, an empty DTO is returned with no fields set, not null.
        if (dclRecordDys == null || dclRecordDys.size() == 0 || HRObjectUtils.isEmpty(dclRecordDys.get(0))) {
            return dclPersonCacheDTO;
        }

        DynamicObject dclRecordDy = dclRecordDys.get(0);
        long dclRecordId = dclRecordDy.getLong("id");

        dclPersonCacheDTO.setDclRecordName(dclRecordDy.getString("name"));
        dclPersonCacheDTO.setDclRecordId(dclRecordId);
        dclPersonCacheDTO.setDclStatus(dclRecordDy.getString("dclstatus"));
        dclPersonCacheDTO.setInsuredCompanyName(dclRecordDy.getString("insuredcompany.name"));
        dclPersonCacheDTO.setInsuredCompanyId(dclRecordDy.getLong("insuredcompany.id"));
        dclPersonCacheDTO.setPeriodName(dclRecordDy.getString("period.name"));
        dclPersonCacheDTO.setPeriodId(dclRecordDy.getLong("period.id"));
        dclPersonCacheDTO.setModifyType(dclRecordDy.getString("modifytype"));
        dclPersonCacheDTO.setDclDisplayScmVId(dclRecordDy.getLong("dcldisplayscmv.id"));
        // The insurance item ids come from a map keyed by record id; a record with no group gets
        // an empty list.
        dclPersonCacheDTO.setInsuranceItemIds(DclRecordHelper.getInsuranceItemGroupByTask(Collections.singleton(dclRecordDy))
                .getOrDefault(dclRecordId, new ArrayList<>(0)));
        dclPersonCacheDTO.setDclBizName(dclRecordDy.getString("dclbusinessname"));
        dclPersonCacheDTO.setDclRuleId(dclRecordDy.getLong("sinsurdclrule.id"));
        dclPersonCacheDTO.setDclRuleVId(dclRecordDy.getLong("sinsurdclrule.sourcevid"));
        dclPersonCacheDTO.setDclRuleVIdInRecord(dclRecordDy.getLong("sinsurdclrulev.id"));
        return dclPersonCacheDTO;
    }

    /**
     * 批量获取执行档政的缴纳明细项、四舍五入类型
     * @param stdVIds 执行档政vid
     * @param insurItemIdAndNameInStdMap 明细项id：显示名称，同名项以第一个为准
     * @return table: 执行档政版本id、明细项id、进位方式
     */
    public static Table<Long, Long, String> getInsuranceStandardBy(Collection<Long> stdVIds, Map<Long, String> insurItemIdAndNameInStdMap) {

        // Row key is the standard version id, column key is the insurance item id, and the value
        // is the rounding type.
        Table<Long, Long,String> stdIdAndInsurItemIdAndRoundTypeInStdTable = HashBasedTable.create();

        // 执行档政相关信息:id、名称、缴纳维度、缴纳维度绑定的明细项
        Map<Long, StdResultInfoDTO> stdInfoAndStdDim = SInsurFileStdHelper.getStdInfoAndStdDim(stdVIds);

        // The loop runs over the requested ids, not the keys of the map, so ids with no returned
        // info are skipped.
        for (Long stdVId : stdVIds) {
            // 执行档政相关信息
            StdResultInfoDTO stdResultInfoDTO = stdInfoAndStdDim.get(stdVId);
            if (stdResultInfoDTO == null) {
                continue;
            }
            stdResultInfoDTO.getStdInsurTypeResultInfoDTOS().stream()
                    // 把StdInsurTypeResultInfoDTO转为一个StdInsuranceItemDTO的流
                    .flatMap(stdInsurTypeResultInfoDTO -> {
                        // Only the first dimension result of each insurance type is used; null
                        // types and types with no dimensions add nothing.
                        if (stdInsurTypeResultInfoDTO != null && stdInsurTypeResultInfoDTO.getStdDimRsInfos().size() > 0) {
                            return stdInsurTypeResultInfoDTO.getStdDimRsInfos().get(0).getStdInsuranceItemDTOs().stream();
                        } else {
                            return new ArrayList<StdInsuranceItemDTO>().stream();
                        }
                    })
                    // 过滤进位类型
                    .filter(StdInsuranceItemDTO::valueTypeIsRoundType)
                    // 将执行档政的执行明细项添加进table
                    .forEach(stdInsuranceItemDTO -> {
                        if (stdResultInfoDTO.getStdVId() != null
                                && stdInsuranceItemDTO.getInsuranceItemId() != null) {
                            // An item with a null rounding type is left out of the table, but its
                            // name is still recorded below.
                            if (stdInsuranceItemDTO.getRoundType() != null) {
                                stdIdAndInsurItemIdAndRoundTypeInStdTable.put(stdResultInfoDTO.getStdVId(), stdInsuranceItemDTO.getInsuranceItemId(), stdInsuranceItemDTO.getRoundType());
                            }
                            if (insurItemIdAndNameInStdMap != null) {
                                // putIfAbsent keeps the first name seen for an item id across all
                                // standards. The map the caller passes in is filled in place, and
                                // a null map is skipped.
                                insurItemIdAndNameInStdMap.putIfAbsent(stdInsuranceItemDTO.getInsuranceItemId(), stdInsuranceItemDTO.getInsuranceItemName());
                            }
                        }

                    });
        }
        return stdIdAndInsurItemIdAndRoundTypeInStdTable;
    }
}
