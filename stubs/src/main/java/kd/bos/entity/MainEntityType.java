// Stand-in of the platform's MainEntityType: the type of a whole entity, built from metadata/<app>.json.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final java.util.Map<String, String> operations = new java.util.LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's network-controlled operations: key to name (metadata "operations"). */
    public java.util.Map<String, String> getOperations() {
        return operations;
    }

    /** The entity itself and the row types of its entries, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        getProperties().stream().filter(p -> p instanceof kd.bos.entity.property.EntryProp).forEach(p -> all.put(p.getName(),
                (EntityType) ((kd.bos.entity.property.EntryProp) p).getDynamicCollectionItemPropertyType()));
        return all;
    }

    public String getExtendName() {
        return getName();
    }
}
