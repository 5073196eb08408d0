/*
 * Carries one insurance property of a base-file item. The property id is fixed at construction,
 * while the string value starts null and can be set later, so an extension can change values in
 * place.
 */
package kd.sdk.sit.hcsi.common.entity.sinsurbase;

import java.io.Serializable;

/**
 * 社保基数档案保险项目：险种属性及其值
 */
public class InsuranceItemDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long insurancePropId;
    private String insurancePropValue;

    public InsuranceItemDto(Long insurancePropId) {
        this.insurancePropId = insurancePropId;
    }

    public Long getInsurancePropId() {
        return insurancePropId;
    }

    public String getInsurancePropValue() {
        return insurancePropValue;
    }

    public void setInsurancePropValue(String insurancePropValue) {
        this.insurancePropValue = insurancePropValue;
    }
}
