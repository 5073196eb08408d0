// Stand-in of the SIT base module's code rules: a number made from the entity name and a counter
// (the entity's stored rows plus one).
package kd.sit.sitbp.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class CodeRuleHelper {
    public static String getNumber(DynamicObject dataEntity, Long orgId) {
        String entityName = dataEntity.getDataEntityType().getName();
        return String.format("%s-%04d", entityName.toUpperCase(), Store.loadAll(entityName).size() + 1);
    }

    /** The text of a code-rule failure, null for other exceptions; these code rules raise none. */
    public static String getCodeRuleExceptionInfo(Exception exception) {
        return null;
    }
}
