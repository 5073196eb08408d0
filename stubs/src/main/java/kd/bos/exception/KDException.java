// Stand-in of the platform's KDException: a runtime error carrying an ErrorCode.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
