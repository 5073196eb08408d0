// Stand-in of the SIT base module's InsuredParamConfigResultDTO: one item of a parameter configuration: its source and rule.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class InsuredParamConfigResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long insuredItemId;
    private String name;
    private Long insuranceProId;
    private Long dataTypeId;
    private String dataSource;
    private String calRule;
    private boolean useRoundType;

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getInsuranceProId() {
        return insuranceProId;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getCalRule() {
        return calRule;
    }

    public void setCalRule(String calRule) {
        this.calRule = calRule;
    }

    public boolean isUseRoundType() {
        return useRoundType;
    }

    public void setUseRoundType(boolean useRoundType) {
        this.useRoundType = useRoundType;
    }
}
