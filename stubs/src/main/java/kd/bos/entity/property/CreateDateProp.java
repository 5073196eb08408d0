// Stand-in of the platform's CreateDateProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public CreateDateProp() {
        setPropertyType(java.util.Date.class);
    }
}
