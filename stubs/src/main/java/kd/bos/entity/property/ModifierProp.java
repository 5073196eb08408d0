// Stand-in of the platform's ModifierProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public ModifierProp() {
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
    }
}
