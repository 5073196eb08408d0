// Stand-in of the SIT base module's global parameters: values of the current thread.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    public static void remove() {
        PARAMS.remove();
    }
}
