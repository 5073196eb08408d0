// Stand-in of the platform's OpenStyle: how a form opens.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private Object inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public Object getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(Object inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
