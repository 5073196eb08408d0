// Stand-in of the platform's DecimalProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }
}
