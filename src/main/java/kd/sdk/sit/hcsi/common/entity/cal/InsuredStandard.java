/*
 * One column of the calculation results: an insurance item (type "1") or a sum item (type "2"),
 * with its id, shown name, data type, number of decimals, data source and rounding. getColumnKey of
 * SocialInsuranceCalHelper turns it into "i<id>" or "s<id>".
 */
package kd.sdk.sit.hcsi.common.entity.cal;

import java.io.Serializable;

public class InsuredStandard implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long insuredItemId;
    private String insuredItemName;
    private Long dataTypeId;
    private String type;
    private Integer scale;
    private String dataSrc;
    private Integer dataRound;

    public InsuredStandard() {
    }

    public InsuredStandard(Long insuredItemId, String insuredItemName, Long dataTypeId, String type) {
        this.insuredItemId = insuredItemId;
        this.insuredItemName = insuredItemName;
        this.dataTypeId = dataTypeId;
        this.type = type;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public void setInsuredItemId(Long insuredItemId) {
        this.insuredItemId = insuredItemId;
    }

    public String getInsuredItemName() {
        return insuredItemName;
    }

    public void setInsuredItemName(String insuredItemName) {
        this.insuredItemName = insuredItemName;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    /** The item's rounding type (sitbs_insuranceitem.dataround). */
    public Integer getDataRound() {
        return dataRound;
    }

    public void setDataRound(Integer dataRound) {
        this.dataRound = dataRound;
    }
}
