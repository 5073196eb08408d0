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

    /** Look-up settings: lookUp, f7Style, multiSelect, showTitle, appId, permissionItemId, hasRight. */
    private final java.util.Map<String, Object> settings = new java.util.LinkedHashMap<>();

    public java.util.Map<String, Object> getSettings() {
        return settings;
    }

    public void setHasRight(boolean hasRight) {
        settings.put("hasRight", hasRight);
    }

    public void setLookUp(boolean lookUp) {
        settings.put("lookUp", lookUp);
    }

    public void setF7Style(int f7Style) {
        settings.put("f7Style", f7Style);
    }

    public void setMultiSelect(boolean multiSelect) {
        settings.put("multiSelect", multiSelect);
    }

    public void setShowTitle(boolean showTitle) {
        settings.put("showTitle", showTitle);
    }

    public void setAppId(String appId) {
        settings.put("appId", appId);
    }

    public void setPermissionItemId(String permissionItemId) {
        settings.put("permissionItemId", permissionItemId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
