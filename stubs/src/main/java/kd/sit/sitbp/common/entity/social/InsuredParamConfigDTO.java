// Stand-in of the SIT base module's InsuredParamConfigDTO: the parameter configuration of one insurance type, its items in calculation order.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class InsuredParamConfigDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private Long insuredTypeId;
    private Long currencyId;
    private LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public LinkedHashMap<Long, InsuredParamConfigResultDTO> getParamConfigResultMap() {
        return paramConfigResultMap;
    }

    public void setParamConfigResultMap(LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap) {
        this.paramConfigResultMap = paramConfigResultMap;
    }
}
