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

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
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

    public void setUseRoundType(boolean useRoundType) {
        this.useRoundType = useRoundType;
    }
}
