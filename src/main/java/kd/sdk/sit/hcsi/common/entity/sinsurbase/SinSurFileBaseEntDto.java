/*
 * One welfare-type entry of a base file: whether it is insured, the bsed date and the insurance
 * items. Every field is final, so afterwards only the items' values can change, through
 * InsuranceItemDto.setInsurancePropValue.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 社保基数档案明细：一个福利待遇类别的参保信息及保险项目
 */
public class SinSurFileBaseEntDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long welfareTypeId;
    /**
     * A primitive flag, so unlike the other fields it can never be null.
     */
    private final boolean insured;
    private final Date bsed;
    private final List<InsuranceItemDto> insuranceItemDtos;

    public SinSurFileBaseEntDto(Long welfareTypeId, boolean insured, Date bsed, List<InsuranceItemDto> insuranceItemDtos) {
        this.welfareTypeId = welfareTypeId;
        this.insured = insured;
        this.bsed = bsed;
        this.insuranceItemDtos = insuranceItemDtos;
    }

    public Long getWelfareTypeId() {
        return welfareTypeId;
    }

    public boolean isInsured() {
        return insured;
    }

    public Date getBsed() {
        return bsed;
    }

    public List<InsuranceItemDto> getInsuranceItemDtos() {
        return insuranceItemDtos;
    }
}
