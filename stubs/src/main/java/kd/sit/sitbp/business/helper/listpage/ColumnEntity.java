// Stand-in of the SIT base module's list column: field key, caption and format.
package kd.sit.sitbp.business.helper.listpage;

import java.io.Serializable;

public class ColumnEntity implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String listFieldKey;
    private String listFieldName;
    private String displayFormatString;
    private Boolean comboListColumn = Boolean.FALSE;

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public void setListFieldName(String listFieldName) {
        this.listFieldName = listFieldName;
    }

    /**
     * This stub drops the data type, while the real ColumnEntity keeps it for the column.
     */
    public void setDataType(String dataType) {
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public Boolean getComboListColumn() {
        return comboListColumn;
    }

    public void setComboListColumn(Boolean comboListColumn) {
        this.comboListColumn = comboListColumn;
    }

    /**
     * This stub drops the scale, while the real ColumnEntity keeps it for the column.
     */
    public void setScale(Integer scale) {
    }

    @Override
    public ColumnEntity clone() {
        try {
            return (ColumnEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
