// Stand-in of the platform's FormShowParameter: which form to open, how, and its custom parameters.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String formId;
    private String caption;
    private String appId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
