// Stand-in of the SIT base module's standard engine: the items of a standard version read from
// its item entry in the store (one dimension result per welfare type, no dimension matching).
package kd.sit.sitbp.business.hrperson;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.entity.StdResultInfoDTO;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public class SInsurFileStdHelper {
    /** Standard version id to its result, built from the versions given. */
    public static Map<Long, StdResultInfoDTO> getStdInfoAndStdDimFromColl(List<DynamicObject> stdVersions) {
        Map<Long, StdResultInfoDTO> result = new HashMap<>(stdVersions.size());
        for (DynamicObject stdVersion : stdVersions) {
            StdResultInfoDTO info = new StdResultInfoDTO(stdVersion.getLong("id"));
            Map<Long, StdResultInfoDTO.StdDimRsInfo> byType = new LinkedHashMap<>();
            for (StdInsuranceItemDTO item : items(stdVersion)) {
                byType.computeIfAbsent(item.getInsurTypeId(), typeId -> {
                    StdResultInfoDTO.StdInsurTypeResultInfoDTO typeInfo = new StdResultInfoDTO.StdInsurTypeResultInfoDTO(typeId);
                    info.getStdInsurTypeResultInfoDTOS().add(typeInfo);
                    StdResultInfoDTO.StdDimRsInfo dimRsInfo = new StdResultInfoDTO.StdDimRsInfo();
                    typeInfo.getStdDimRsInfos().add(dimRsInfo);
                    return dimRsInfo;
                }).getStdInsuranceItemDTOs().add(item);
            }
            result.put(info.getStdVId(), info);
        }
        return result;
    }

    /** File version id to (insurance item id to item) of the standard version each file refers to. */
    public static Map<Long, Map<Long, StdInsuranceItemDTO>> querySinsurFileRefStandardItem(Collection<HrpiPersonInfoDTO> persons,
            Map<Long, Long> fileBoIdAndStdVId, Date date) {
        Map<Long, Map<Long, StdInsuranceItemDTO>> result = new HashMap<>(persons.size());
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("sitbs_sinsurstd");
        for (HrpiPersonInfoDTO person : persons) {
            DynamicObject stdVersion = helper.queryOne("id", fileBoIdAndStdVId.get(person.getSinsurFileBoId()));
            Map<Long, StdInsuranceItemDTO> items = new LinkedHashMap<>();
            if (stdVersion != null) {
                items(stdVersion).forEach(item -> items.put(item.getInsuranceItemId(), item));
            }
            result.put(person.getSinsurFileVId(), items);
        }
        return result;
    }

    private static List<StdInsuranceItemDTO> items(DynamicObject stdVersion) {
        List<StdInsuranceItemDTO> items = new java.util.ArrayList<>();
        for (DynamicObject row : stdVersion.getDynamicObjectCollection("itementryentity")) {
            StdInsuranceItemDTO item = new StdInsuranceItemDTO();
            item.setInsurTypeId(row.getLong("insurtype"));
            item.setInsuranceItemId(row.getLong("insuranceitem"));
            item.setInsuranceItemName(row.getString("insuranceitem.name"));
            item.setInsurPropId(row.getLong("insuranceitem.insurancetypeattr.id"));
            item.setValueType(row.getString("insuranceitem.datatype"));
            item.setScale(row.getInt("insuranceitem.scale"));
            item.setItemValue(row.getBigDecimal("itemvalue"));
            item.setRoundType(row.getString("roundtype"));
            items.add(item);
        }
        return items;
    }
}
