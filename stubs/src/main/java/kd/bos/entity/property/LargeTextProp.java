// Stand-in of the platform's LargeTextProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LargeTextProp() {
        setPropertyType(String.class);
    }
}
