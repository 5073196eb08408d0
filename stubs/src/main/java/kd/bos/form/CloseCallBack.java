// Stand-in of the platform's CloseCallBack: the action id called when a form closes.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
