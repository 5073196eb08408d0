// Stand-in of the platform's FieldProp: a stored field of an entity, with a default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private Object defValue;

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** Whether a value must be filled in; the metadata here marks none. */
    public boolean isMustInput() {
        return false;
    }
}
