// Stand-in of the platform's ResManager: gives the text as written (no translations here).
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
