// Stand-in of the platform's FieldProp: a stored field of an entity, with its type's default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Values;

public class FieldProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    /** The value a new object holds for this field: the metadata here gives each type's own default. */
    public Object getDefValue() {
        return Values.defaultValue(this);
    }

    /** Whether a value must be filled in; the metadata here marks none. */
    public boolean isMustInput() {
        return false;
    }
}
