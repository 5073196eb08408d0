// Stand-in of the SIT base SDK's standard item: an insurance item of a standard with its value,
// rounding rule and attribute.
package kd.sdk.sit.sitbp.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class StdInsuranceItemDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long insuranceItemId;
    private String insuranceItemName;
    private Long insurTypeId;
    private Long insurPropId;
    private String valueType;
    private BigDecimal itemValue;
    private int scale;
    private String roundType;
    private String errMsg;

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getInsuranceItemName() {
        return insuranceItemName;
    }

    public void setInsuranceItemName(String insuranceItemName) {
        this.insuranceItemName = insuranceItemName;
    }

    public Long getInsurTypeId() {
        return insurTypeId;
    }

    public void setInsurTypeId(Long insurTypeId) {
        this.insurTypeId = insurTypeId;
    }

    public Long getInsurPropId() {
        return insurPropId;
    }

    public void setInsurPropId(Long insurPropId) {
        this.insurPropId = insurPropId;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public boolean valueTypeIsRoundType() {
        return "roundtype".equals(valueType);
    }

    public BigDecimal getItemValue() {
        return itemValue;
    }

    public void setItemValue(BigDecimal itemValue) {
        this.itemValue = itemValue;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
