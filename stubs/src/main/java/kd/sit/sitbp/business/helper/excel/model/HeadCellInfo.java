// Stand-in of the SIT base module's head cell: the row property a column shows and the format of
// its dates (the caption is written in the head row).
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {
    private final String valueProp;
    private final String format;

    public HeadCellInfo(String valueProp, String format) {
        this.valueProp = valueProp;
        this.format = format;
    }

    public String getValueProp() {
        return valueProp;
    }

    public String getFormat() {
        return format;
    }
}
