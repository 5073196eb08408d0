// Stand-in of the platform's privacy center: no masking rules here, so a value is shown as it is.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject object, Object value) {
        return value;
    }
}
