/*
 * Represents one request or import row: a file, the standard it should carry from bsed to bsled,
 * extension parameters for the file standard, and the welfare-type bases that go with it. Ids
 * arrive from the request, and the matching records are set on the object once they are loaded.
 * uniqueCode is put into the result item so the caller can match each outcome to its row.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案参保标准及其参保台账：一条请求或导入行
 */
public class SinSurFileBase {
    private Object uniqueCode;
    private Long sinSurFileId;
    private Long sinSurStdId;
    private Date bsed;
    private Date bsled;
    private Map<String, Object> sinSurFileStdExtParams;
    private List<SinSurBase> sinSurBases;
    private DynamicObject sinSurFile;
    private DynamicObject sinSurStd;
    private DynamicObject sinSurFileStd;
    private Long pkValue;

    public Object getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(Object uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Long getSinSurFileId() {
        return sinSurFileId;
    }

    public void setSinSurFileId(Long sinSurFileId) {
        this.sinSurFileId = sinSurFileId;
    }

    public Long getSinSurStdId() {
        return sinSurStdId;
    }

    public void setSinSurStdId(Long sinSurStdId) {
        this.sinSurStdId = sinSurStdId;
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

    public Map<String, Object> getSinSurFileStdExtParams() {
        return sinSurFileStdExtParams;
    }

    public void setSinSurFileStdExtParams(Map<String, Object> sinSurFileStdExtParams) {
        this.sinSurFileStdExtParams = sinSurFileStdExtParams;
    }

    public List<SinSurBase> getSinSurBases() {
        return sinSurBases;
    }

    public void setSinSurBases(List<SinSurBase> sinSurBases) {
        this.sinSurBases = sinSurBases;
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

    public Long getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        // Accepts any object whose string form is a decimal long; for example, Integer 42 and the
        // string "42" both become 42L. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        this.pkValue = pkValue == null ? null : Long.valueOf(String.valueOf(pkValue));
    }

    /**
     * 档案编号，取自关联的档案，未关联时取自其台账
     */
    public String getSinSurFileNumber() {
        // The linked file record is preferred. When it is absent, the first base's number is used,
        // and that number itself falls back to the base's own file record; the result is null when
        // there are no bases.
        if (sinSurFile != null) {
            return sinSurFile.getString("number");
        }
        return sinSurBases == null || sinSurBases.isEmpty() ? null : sinSurBases.get(0).getSinSurFileNumber();
    }
}
