// Stand-in of the platform's ModifyDateProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;

    public ModifyDateProp() {
        setPropertyType(java.util.Date.class);
    }
}
