// Stand-in of the platform's VarcharProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public VarcharProp() {
        setPropertyType(String.class);
    }
}
