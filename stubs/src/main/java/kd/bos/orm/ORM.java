// Stand-in of the platform's ORM: ids from the stand-in store's one generator.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return Store.genId();
    }

    public long genLongId(String entityName) {
        return Store.genId();
    }
}
