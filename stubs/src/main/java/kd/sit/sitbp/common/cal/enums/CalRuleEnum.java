// Stand-in of the SIT base module's calculation rules of a parameter configuration, by sequence code.
package kd.sit.sitbp.common.cal.enums;

public enum CalRuleEnum {
    PBASE_PRATE_PFIXED("1"), CBASE_CRATE_CFIXED("2"), PBASE_PRATE("3"), CBASE_CRATE("4"), PFIXED("5"), CFIXED("6"),
    OTHER("");

    private final String seq;

    CalRuleEnum(String seq) {
        this.seq = seq;
    }

    /** The rule of a sequence code; unknown codes give OTHER. */
    public static CalRuleEnum getEnumBySeq(String seq) {
        for (CalRuleEnum rule : values()) {
            if (rule.seq.equals(seq)) {
                return rule;
            }
        }
        return OTHER;
    }
}
