/*
 * One node of the column tree a display scheme chooses from: a root (insurance items, sum items), a
 * welfare type, or a leaf item with its source type ("3" insurance item, "4" sum item) and the
 * entity its id belongs to.
 */
package kd.sit.hcsi.business.scheme.dto;

import java.io.Serializable;
import java.util.List;

public class RptDisplayColumnEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String fieldValue;
    private String fieldTreeNodeText;
    private String fieldSourceType;
    private String itemClassType;
    private List<RptDisplayColumnEntity> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldTreeNodeText() {
        return fieldTreeNodeText;
    }

    public void setFieldTreeNodeText(String fieldTreeNodeText) {
        this.fieldTreeNodeText = fieldTreeNodeText;
    }

    public String getFieldSourceType() {
        return fieldSourceType;
    }

    public void setFieldSourceType(String fieldSourceType) {
        this.fieldSourceType = fieldSourceType;
    }

    public String getItemClassType() {
        return itemClassType;
    }

    public void setItemClassType(String itemClassType) {
        this.itemClassType = itemClassType;
    }

    public List<RptDisplayColumnEntity> getChildren() {
        return children;
    }

    public void setChildren(List<RptDisplayColumnEntity> children) {
        this.children = children;
    }
}
