// Stand-in of the SIT base module's StandardDimensionResultDTO: one item value of a standard dimension result.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.math.BigDecimal;

public class StandardDimensionResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long insuredItemId;
    private BigDecimal itemValue;
    private String roundType;

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public void setItemValue(BigDecimal itemValue) {
        this.itemValue = itemValue;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
    }
}
