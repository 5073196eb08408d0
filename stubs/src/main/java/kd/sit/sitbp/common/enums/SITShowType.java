// Stand-in of the SIT base module's display types of a column, each with its code.
package kd.sit.sitbp.common.enums;

public enum SITShowType {
    TEXT("text"), NUM("num"), AMOUNT("amount"), DATE("date");

    private final String code;

    SITShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
