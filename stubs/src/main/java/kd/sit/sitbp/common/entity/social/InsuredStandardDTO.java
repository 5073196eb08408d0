// Stand-in of the SIT base module's InsuredStandardDTO: one insurance standard version and its tables per insurance type.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class InsuredStandardDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long vid;
    private String name;
    private Map<Long, InsuredStandardTableDTO> insuredStandardTableMap;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<Long, InsuredStandardTableDTO> getInsuredStandardTableMap() {
        return insuredStandardTableMap;
    }

    public void setInsuredStandardTableMap(Map<Long, InsuredStandardTableDTO> insuredStandardTableMap) {
        this.insuredStandardTableMap = insuredStandardTableMap;
    }
}
