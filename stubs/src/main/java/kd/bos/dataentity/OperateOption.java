// Stand-in of the platform's OperateOption: the text variables passed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
