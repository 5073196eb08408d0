// Stand-in of the platform's MainEntityType: the type of a whole entity, built from metadata/<app>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    /** The list page's columns: field path to caption, in order (the "list" of the metadata). */
    private Map<String, Object> listColumns = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, Object> getListColumns() {
        return listColumns;
    }

    public void setListColumns(Map<String, Object> listColumns) {
        this.listColumns = listColumns;
    }

    /** The entity's network-controlled operations: key to name (metadata "operations"). */
    public Map<String, String> getOperations() {
        return operations;
    }

    /** The entity itself and the row types of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        getProperties().stream().filter(p -> p instanceof kd.bos.entity.property.EntryProp).forEach(p -> all.put(p.getName(),
                (EntityType) ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType()));
        return all;
    }

    public String getExtendName() {
        return getName();
    }
}
