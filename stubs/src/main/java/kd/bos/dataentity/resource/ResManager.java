// Stand-in of the platform's ResManager: gives the text as written (no translations here).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
