// Stand-in of the SIT base module's BaseResult: success or failure with a message and data, also as a map.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class BaseResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /** A result as a map: success flag, error code, message and data. */
    public static Map<String, Object> packageResult(boolean success, int errorCode, String message, Object data) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("errorCode", errorCode);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
