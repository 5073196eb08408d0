// Stand-in of the SIT base module's truncation rules: a code names the scale and rounding mode.
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TruncationEnum {
    HALF_UP_YUAN("1", 0, RoundingMode.HALF_UP),
    UP_YUAN("2", 0, RoundingMode.UP),
    DOWN_YUAN("3", 0, RoundingMode.DOWN),
    HALF_UP_JIAO("4", 1, RoundingMode.HALF_UP),
    HALF_UP_FEN("5", 2, RoundingMode.HALF_UP);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    /** The value truncated by the rule of the code; an unknown code leaves it as it is. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String code) {
        for (TruncationEnum rule : values()) {
            if (rule.code.equals(code)) {
                return value.setScale(rule.scale, rule.mode);
            }
        }
        return value;
    }
}
