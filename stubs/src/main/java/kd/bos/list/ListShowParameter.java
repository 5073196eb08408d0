// Stand-in of the platform's ListShowParameter: a list page of one entity with its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * This and the next five setters drop their value here; the platform's ListShowParameter keeps
     * it.
     */
    public void setHasRight(boolean hasRight) {
    }

    public void setLookUp(boolean lookUp) {
    }

    public void setF7Style(int f7Style) {
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setPermissionItemId(String permissionItemId) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
