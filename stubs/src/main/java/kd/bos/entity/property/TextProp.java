// Stand-in of the platform's TextProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMinLenth() {
        return 0;
    }

    public int getMaxLenth() {
        return 255;
    }
}
