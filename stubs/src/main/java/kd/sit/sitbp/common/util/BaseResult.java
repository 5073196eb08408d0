// Stand-in of the SIT base module's BaseResult: success or failure with a message and data.
package kd.sit.sitbp.common.util;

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
}
