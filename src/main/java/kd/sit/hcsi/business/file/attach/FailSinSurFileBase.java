/*
 * Pairs a file's insurance data that failed processing with its message and numeric code; all
 * three are fixed at construction.
 */
package kd.sit.hcsi.business.file.attach;

/**
 * 处理失败的档案参保数据及其错误
 */
public class FailSinSurFileBase {
    private final SinSurFileBase sinSurFileBase;
    private final String errorMsg;
    /**
     * A plain int code, separate from the text.
     */
    private final int errorCode;

    public FailSinSurFileBase(SinSurFileBase sinSurFileBase, String errorMsg, int errorCode) {
        this.sinSurFileBase = sinSurFileBase;
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    public SinSurFileBase getSinSurFileBase() {
        return sinSurFileBase;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
