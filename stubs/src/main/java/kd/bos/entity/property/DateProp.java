// Stand-in of the platform's DateProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateProp() {
        setPropertyType(java.util.Date.class);
    }
}
