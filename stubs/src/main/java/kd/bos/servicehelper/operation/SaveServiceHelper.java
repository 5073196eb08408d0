// Stand-in of the platform's SaveServiceHelper: saves objects with their entries in the stand-in store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
