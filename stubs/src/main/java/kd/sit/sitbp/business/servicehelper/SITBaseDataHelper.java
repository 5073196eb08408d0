// Stand-in of the SIT base module's base-data helper: fills a multi-reference field with the given ids.
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SITBaseDataHelper {
    public static void setMulBaseDataFieldValue(DynamicObject dataEntity, String fieldKey, Collection<Long> ids) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(fieldKey);
        rows.clear();
        ids.forEach(id -> rows.addNew().set("fbasedataid", id));
    }
}
