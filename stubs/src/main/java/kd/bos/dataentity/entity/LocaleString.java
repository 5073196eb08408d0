// Stand-in of the platform's multi-language text: one text per language, read in the current one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> values) {
        LocaleString text = new LocaleString();
        text.putAll(values);
        return text;
    }

    /**
     * Only the zh_CN text is read, unlike the platform, which reads the current language's text.
     */
    public String getLocaleValue() {
        return get(LANG);
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
