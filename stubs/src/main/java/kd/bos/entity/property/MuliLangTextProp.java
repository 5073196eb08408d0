// Stand-in of the platform's MuliLangTextProp: a field property built from the entity metadata.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public MuliLangTextProp() {
        setPropertyType(String.class);
    }
}
