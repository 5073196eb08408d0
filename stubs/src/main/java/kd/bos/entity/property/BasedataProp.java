// Stand-in of the platform's BasedataProp: a reference to a row of another entity, kept as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The entity the reference of this row points at. */
    public String getBaseEntityId(DynamicObject row) {
        return baseEntityId;
    }
}
