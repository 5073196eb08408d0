// Stand-in of the SIT base module's head cell: the caption of a column, the row property it shows
// and the format of its dates.
package kd.sit.sitbp.business.helper.excel.model;

public class HeadCellInfo {
    private final String valueProp;
    private final String name;
    private final String format;

    public HeadCellInfo(String valueProp, String name, String format) {
        this.valueProp = valueProp;
        this.name = name;
        this.format = format;
    }

    public String getValueProp() {
        return valueProp;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }
}
