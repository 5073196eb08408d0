// Stand-in of the platform's ApiResult: the result of an interface call.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.errorCode = "fail";
        result.message = message;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
