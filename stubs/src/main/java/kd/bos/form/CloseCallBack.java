// Stand-in of the platform's CloseCallBack: the plug-in class and action id called when a form closes.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String className;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
