// Stand-in of the platform's ItemClassProp: a reference whose entity is named by another field of the row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public String getBaseEntityId(DynamicObject row) {
        return row.getString(typePropName);
    }
}
