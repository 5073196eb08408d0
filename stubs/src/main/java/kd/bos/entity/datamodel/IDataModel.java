// Stand-in of the platform's form data model contract: the page's data entity and its entries (see standin.View).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
