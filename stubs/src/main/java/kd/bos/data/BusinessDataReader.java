// Stand-in of the platform's BusinessDataReader: an object loaded from the stand-in store by id.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.loadById(type.getName(), pk);
    }
}
