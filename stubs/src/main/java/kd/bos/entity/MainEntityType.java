// Stand-in of the platform's MainEntityType: the type of a whole entity, built from metadata/<app>.json.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return getName();
    }
}
