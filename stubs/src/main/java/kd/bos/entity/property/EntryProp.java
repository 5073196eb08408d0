// Stand-in of the platform's EntryProp: an entry of an entity, rows of their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
