// Stand-in of the platform's BusinessDataWriter: saves objects with their entries in the stand-in store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public class BusinessDataWriter {
    public static void save(IDataEntityType type, Object[] objects) {
        for (Object object : objects) {
            Store.save((DynamicObject) object);
        }
    }
}
