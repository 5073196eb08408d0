// Stand-in of the platform's MulBasedataProp: several references, rows of fbasedataid in a child table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private DynamicObjectType itemType;

    public MulBasedataProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
