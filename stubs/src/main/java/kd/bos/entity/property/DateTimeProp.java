// Stand-in of the platform's DateTimeProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }
}
