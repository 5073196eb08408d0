/*
 * Reads a declaration record's insured items and their precision through AbsDetailResultService,
 * then builds a DclPersonCacheDTO for the same record through InsuranceStandardService.
 */
package kd.sit.hcsi.business.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import kd.sit.hcsi.business.cal.service.InsuranceStandardService;
import kd.sit.hcsi.business.declare.dto.DclPersonCacheDTO;
import standin.Host;

/**
 * F3: item groups and precision of declaration records, and the declaration-person cache DTO.
 */
class AbsDetailResultServiceTest {
    @Test
    void itemGroupsPrecisionAndPersonCache() {
        Host.boot("seeds/dcl.json");
        // An empty anonymous subclass is enough to create the service; the empty item list given
        // for record 2001 is filled from the database.
        Map<Long, List<InsuredStandard>> groups = new AbsDetailResultService() {
        }.getInsuredItemGroupByTaskFormDB(Collections.singletonMap(2001L, Collections.emptyList()));
        assertEquals(Arrays.asList(501L, 502L), groups.get(2001L).stream().map(InsuredStandard::getInsuredItemId).collect(Collectors.toList()));
        Map<Long, Integer> precision = new HashMap<>();
        precision.put(501L, 1);
        precision.put(502L, 2);
        // The second argument is null, and precision is still returned per item id.
        assertEquals(precision, AbsDetailResultService.getInsurItemPrecisionMap(new HashSet<>(Arrays.asList(501L, 502L)), null));

        // The record id is passed as a String here and as a Long below; both calls are accepted.
        Map<String, Object> param = Collections.singletonMap("dclRecordId", "2001");
        DclPersonCacheDTO dto = InsuranceStandardService.getDclPersonCacheDTO(param);
        assertEquals("重复名称", dto.getDclRecordName());
        assertEquals("甲公司", dto.getInsuredCompanyName());
        assertEquals("2024年2月", dto.getPeriodName());
        assertEquals(1951L, dto.getDclDisplayScmVId());
        // The DTO keeps the record's item order, 502 then 501, unlike the grouped list above.
        assertEquals(Arrays.asList(502L, 501L), dto.getInsuranceItemIds());
        assertEquals(1902L, dto.getDclRuleVId());
        assertEquals(1902L, dto.getDclRuleVIdInRecord());
        // Record 1 does not exist, so the DTO keeps the id 0.
        assertEquals(0L, InsuranceStandardService.getDclPersonCacheDTO(Collections.singletonMap("dclRecordId", 1L)).getDclRecordId(),
                "a missing record gives an empty DTO");
    }
}
