// Stand-in of the platform's MainEntityType: the type of a whole entity, built from metadata/<app>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    /** The list page's columns: field path to caption, in order (the "list" of the metadata). */
    private Map<String, Object> listColumns = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, Object> getListColumns() {
        return listColumns;
    }

    public void setListColumns(Map<String, Object> listColumns) {
        this.listColumns = listColumns;
    }

    public String getExtendName() {
        return getName();
    }
}
