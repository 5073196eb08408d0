// Stand-in of the platform's DynamicObjectCollection: the rows of an entry or query, of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = (DynamicObject) parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        return row;
    }
}
