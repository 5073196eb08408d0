/*
 * Carries one welfare type's insurance base within a file request: its dates, insured flag,
 * description and detail entries, plus the records of the file, standard, file standard and stored
 * version it ties to. Several getters fall back to a linked record when their own field is null,
 * so a base built from bare values and one built from loaded records read the same way.
 * fillInsuranceItems resolves each entry's insurance item from a map keyed first by welfare type
 * and then by property. boId and pkValue are set when the base is linked to a stored current base.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 参保台账：一个福利待遇类别的参保信息及其关联的档案、标准
 */
public class SinSurBase {
    private Integer rowIndex;
    private String sinSurFileNumber;
    private String welfareTypeName;
    private Long welfareTypeId;
    private DynamicObject welfareType;
    private Date bsed;
    private Date bsled;
    private Boolean insured;
    private String description;
    private Map attribute;
    private Map<String, Object> sinSurFileBaseExtParams;
    private List<InsuranceItemEntry> insuranceItemEntries;
    private DynamicObject sinSurFile;
    private DynamicObject sinSurStd;
    private DynamicObject sinSurFileStd;
    private DynamicObject sinSurFileBaseVersion;
    private Long boId;
    private Long pkValue;

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getSinSurFileNumber() {
        // A number that was set explicitly wins; only when it is null and a file record is linked
        // is the number read from that record, otherwise the result is null.
        return sinSurFileNumber == null && sinSurFile != null ? sinSurFile.getString("number") : sinSurFileNumber;
    }

    public void setSinSurFileNumber(String sinSurFileNumber) {
        this.sinSurFileNumber = sinSurFileNumber;
    }

    public String getWelfareTypeName() {
        // The same fallback applies to the name: the explicit field first, then the linked welfare
        // type record's name, otherwise null.
        return welfareTypeName == null && welfareType != null ? welfareType.getString("name") : welfareTypeName;
    }

    public void setWelfareTypeName(String welfareTypeName) {
        this.welfareTypeName = welfareTypeName;
    }

    public Long getWelfareTypeId() {
        // The same fallback applies to the id, so setting only the welfare type record is enough
        // for the map lookup in fillInsuranceItems and for matching against stored bases.
        return welfareTypeId == null && welfareType != null ? Long.valueOf(welfareType.getLong("id")) : welfareTypeId;
    }

    public void setWelfareTypeId(Long welfareTypeId) {
        this.welfareTypeId = welfareTypeId;
    }

    public DynamicObject getWelfareType() {
        return welfareType;
    }

    public void setWelfareType(DynamicObject welfareType) {
        this.welfareType = welfareType;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    /**
     * This is boxed, so it is null when never set; default bases built for welfare types missing
     * from a request set it to false.
     */
    public Boolean isInsured() {
        return insured;
    }

    public void setInsured(Boolean insured) {
        this.insured = insured;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAttribute(Map attribute) {
        this.attribute = attribute;
    }

    public Map<String, Object> getSinSurFileBaseExtParams() {
        return sinSurFileBaseExtParams;
    }

    public void setSinSurFileBaseExtParams(Map<String, Object> sinSurFileBaseExtParams) {
        this.sinSurFileBaseExtParams = sinSurFileBaseExtParams;
    }

    public List<InsuranceItemEntry> getInsuranceItemEntries() {
        return insuranceItemEntries;
    }

    public void setInsuranceItemEntries(List<InsuranceItemEntry> insuranceItemEntries) {
        this.insuranceItemEntries = insuranceItemEntries;
    }

    /**
     * Gives each entry without an insurance item the item of its property.
     *
     * @param insuranceItemMap 福利类别 - 险种属性 - 险种项
     */
    public void fillInsuranceItems(Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // Gets the property-to-item map for this base's welfare type; if that type has no map, the
        // loop changes nothing. insuranceItemEntries must be non-null here, because it is iterated
        // directly.
        Map<Long, DynamicObject> insuranceItems = insuranceItemMap.get(getWelfareTypeId());
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            // Entries that already hold an item keep it, so repeat calls leave filled entries
            // unchanged; an entry whose property id is not in the map gets null.
            if (insuranceItems != null && insuranceItemEntry.getInsuranceItem() == null) {
                insuranceItemEntry.setInsuranceItem(insuranceItems.get(insuranceItemEntry.getInsurancePropId()));
            }
        }
    }

    public DynamicObject getSinSurFile() {
        return sinSurFile;
    }

    public void setSinSurFile(DynamicObject sinSurFile) {
        this.sinSurFile = sinSurFile;
    }

    public DynamicObject getSinSurStd() {
        return sinSurStd;
    }

    public void setSinSurStd(DynamicObject sinSurStd) {
        this.sinSurStd = sinSurStd;
    }

    public DynamicObject getSinSurFileStd() {
        return sinSurFileStd;
    }

    public void setSinSurFileStd(DynamicObject sinSurFileStd) {
        this.sinSurFileStd = sinSurFileStd;
    }

    public DynamicObject getSinSurFileBaseVersion() {
        return sinSurFileBaseVersion;
    }

    public void setSinSurFileBaseVersion(DynamicObject sinSurFileBaseVersion) {
        this.sinSurFileBaseVersion = sinSurFileBaseVersion;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }

    /**
     * 档案id，取自关联的档案
     */
    public Long getSinSurFileId() {
        // Reads the id from the linked file record on each call instead of storing it; the result
        // is null when no file is linked.
        return sinSurFile == null ? null : sinSurFile.getLong("id");
    }

    /**
     * 新建一个台账明细
     */
    public InsuranceItemEntry getInsuranceItemEntry() {
        // Returns a fresh, empty entry on every call and does not add it to insuranceItemEntries;
        // the caller sets its property id and puts it in a list.
        return new InsuranceItemEntry();
    }
}
