// Stand-in of the platform's EntityType: the type of an entity or of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }
}
