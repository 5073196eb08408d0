// Stand-in of the platform's FormShowParameter: the form to open, its caption, style and parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
