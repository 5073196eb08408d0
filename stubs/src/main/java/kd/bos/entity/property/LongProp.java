// Stand-in of the platform's LongProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }
}
