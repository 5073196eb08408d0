// Stand-in of the SIT base module's global parameters of the current thread; nothing here sets any.
package kd.sit.sitbp.common.util;

public class GlobalParam {
    public static void remove() {
    }
}
