// Stand-in of the platform's BooleanProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }
}
