// Stand-in of the platform's StyleCss: the size of an opened form, which no host shows here.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;

    public void setWidth(String width) {
    }

    public void setHeight(String height) {
    }
}
