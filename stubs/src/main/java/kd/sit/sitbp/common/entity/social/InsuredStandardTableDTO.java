// Stand-in of the SIT base module's InsuredStandardTableDTO: the items of one insurance type within a standard.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Set;

public class InsuredStandardTableDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long insuredTypeId;
    private String insuredTypeName;
    private Boolean standardDimension;
    private Set<Long> insuredItemIdSet;

    public void setInsuredTypeId(Long insuredTypeId) {
        this.insuredTypeId = insuredTypeId;
    }

    public void setInsuredTypeName(String insuredTypeName) {
        this.insuredTypeName = insuredTypeName;
    }

    public void setStandardDimension(Boolean standardDimension) {
        this.standardDimension = standardDimension;
    }

    public Set<Long> getInsuredItemIdSet() {
        return insuredItemIdSet;
    }

    public void setInsuredItemIdSet(Set<Long> insuredItemIdSet) {
        this.insuredItemIdSet = insuredItemIdSet;
    }
}
