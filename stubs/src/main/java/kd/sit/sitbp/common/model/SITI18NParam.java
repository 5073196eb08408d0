// Stand-in of the SIT base module's localizable text: default text, resource key and project.
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;
    private final String key;
    private final String project;

    public SITI18NParam(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
