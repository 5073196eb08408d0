// Stand-in of the SIT base module's SITI18NParam: a text with its resource id and group, loaded
// through ResManager and filled with {0}-style arguments.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;

    public SITI18NParam(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString(Object... params) {
        String text = ResManager.loadKDString(description, resourceID, systemType);
        return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }
}
