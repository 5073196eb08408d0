// Stand-in of the platform's IntegerProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
