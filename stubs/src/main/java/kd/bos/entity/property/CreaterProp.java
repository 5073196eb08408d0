// Stand-in of the platform's CreaterProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public CreaterProp() {
        setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
    }
}
