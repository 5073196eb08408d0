// Stand-in of the SIT base module's PreCalCfgDTO: the standards and parameter configurations of one welfare payer before calculation.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long welfarePayerId;
    private Map<Long, InsuredStandardDTO> insuredStandardMap = new LinkedHashMap<>();
    private Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = new LinkedHashMap<>();

    public void setWelfarePayerId(Long welfarePayerId) {
        this.welfarePayerId = welfarePayerId;
    }

    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() {
        return insuredStandardMap;
    }

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() {
        return insuredParamConfigMap;
    }
}
