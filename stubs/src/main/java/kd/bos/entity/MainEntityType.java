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

    public String getExtendName() {
        return getName();
    }
}
