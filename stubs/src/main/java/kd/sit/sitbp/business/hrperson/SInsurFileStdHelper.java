// Stand-in of the SIT base module's file-standard helper: the standard dimension results referenced
// by standard versions, loaded from the store, and the standard items they hold (one dimension
// result per welfare type row, no matching of dimensions to a person).
package kd.sit.sitbp.business.hrperson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.entity.StdResultInfoDTO;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import standin.Query;

public class SInsurFileStdHelper {
    /** The dimension results (sitbs_stddimrs) of the standards' insurance-type rows, by id. */
    public static Map<Long, DynamicObject> getStdDimRsInfoFrom(Collection<DynamicObject> stdVDys) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject stdVDy : stdVDys) {
            for (DynamicObject typeDy : stdVDy.getDynamicObjectCollection("stdentryentity")) {
                typeDy.getDynamicObjectCollection("mulstddimrs").forEach(row -> ids.add(row.getLong("fbasedataid_id")));
            }
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject dimRs : Query.load("sitbs_stddimrs", new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            result.put((Long) dimRs.getPkValue(), dimRs);
        }
        return result;
    }

    /** Standard version id to its result: per welfare type row, the items of its dimension results. */
    public static Map<Long, StdResultInfoDTO> getStdInfoAndStdDimFromColl(Collection<DynamicObject> stdVersions) {
        Map<Long, DynamicObject> dimRsById = getStdDimRsInfoFrom(stdVersions);
        Map<Long, StdResultInfoDTO> result = new HashMap<>(stdVersions.size());
        for (DynamicObject stdVersion : stdVersions) {
            StdResultInfoDTO info = new StdResultInfoDTO(stdVersion.getLong("id"));
            for (DynamicObject typeDy : stdVersion.getDynamicObjectCollection("stdentryentity")) {
                StdResultInfoDTO.StdInsurTypeResultInfoDTO typeInfo = new StdResultInfoDTO.StdInsurTypeResultInfoDTO(typeDy.getLong("insurtype"));
                for (DynamicObject row : typeDy.getDynamicObjectCollection("mulstddimrs")) {
                    DynamicObject dimRs = dimRsById.get(row.getLong("fbasedataid_id"));
                    StdResultInfoDTO.StdDimRsInfo dimRsInfo = new StdResultInfoDTO.StdDimRsInfo();
                    if (dimRs != null) {
                        dimRsInfo.getStdInsuranceItemDTOs().addAll(items(typeInfo.getInsurTypeId(), dimRs));
                    }
                    typeInfo.getStdDimRsInfos().add(dimRsInfo);
                }
                info.getStdInsurTypeResultInfoDTOS().add(typeInfo);
            }
            result.put(info.getStdVId(), info);
        }
        return result;
    }

    /** Standard version id to its result, for the versions of the given ids. */
    public static Map<Long, StdResultInfoDTO> getStdInfoAndStdDim(Collection<Long> stdVIds) {
        return getStdInfoAndStdDimFromColl(Query.load("sitbs_sinsurstd", new QFilter[]{new QFilter("id", "in", stdVIds)}, "id"));
    }

    /** File version id to (insurance item id to item) of the standard version each file refers to. */
    public static Map<Long, Map<Long, StdInsuranceItemDTO>> querySinsurFileRefStandardItem(Collection<HrpiPersonInfoDTO> persons,
            Map<Long, Long> fileBoIdAndStdVId, Date date) {
        Map<Long, Map<Long, StdInsuranceItemDTO>> result = new HashMap<>(persons.size());
        Map<Long, StdResultInfoDTO> stdInfos = getStdInfoAndStdDim(fileBoIdAndStdVId.values());
        for (HrpiPersonInfoDTO person : persons) {
            StdResultInfoDTO stdInfo = stdInfos.get(fileBoIdAndStdVId.get(person.getSinsurFileBoId()));
            Map<Long, StdInsuranceItemDTO> items = new LinkedHashMap<>();
            if (stdInfo != null) {
                for (StdResultInfoDTO.StdInsurTypeResultInfoDTO typeInfo : stdInfo.getStdInsurTypeResultInfoDTOS()) {
                    typeInfo.getStdDimRsInfos().forEach(dimRsInfo -> dimRsInfo.getStdInsuranceItemDTOs().forEach(item -> items.put(item.getInsuranceItemId(), item)));
                }
            }
            result.put(person.getSinsurFileVId(), items);
        }
        return result;
    }

    private static List<StdInsuranceItemDTO> items(Long insurTypeId, DynamicObject dimRs) {
        List<StdInsuranceItemDTO> items = new ArrayList<>();
        for (DynamicObject row : dimRs.getDynamicObjectCollection("itementryentity")) {
            StdInsuranceItemDTO item = new StdInsuranceItemDTO();
            item.setInsurTypeId(insurTypeId);
            item.setInsuranceItemId(row.getLong("insuritem"));
            item.setInsuranceItemName(row.getString("insuritem.name"));
            item.setInsurPropId(row.getLong("insuritem.insurancetypeattr.id"));
            item.setValueType(row.getString("insuritem.datatype.number"));
            item.setScale(row.getInt("insuritem.dataprecision.scale"));
            item.setItemValue(row.getBigDecimal("itemvalue"));
            item.setRoundType(row.getString("roundtype"));
            items.add(item);
        }
        return items;
    }
}
