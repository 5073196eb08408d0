// Stand-in of the SIT base module's insurance-type attributes: the ids of the sitbs_insurtypeattr rows.
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1001L), PAY_BASE_OF_COMPANY(1002L),
    PAY_PROPORTION_OF_EMPLOYEE(1003L), PAY_PROPORTION_OF_COMPANY(1004L),
    PAY_FIXED_OF_EMPLOYEE(1005L), PAY_FIXED_OF_COMPANY(1006L),
    PAY_BASE_TOP_OF_EMPLOYEE(1007L), PAY_BASE_BOTTOM_OF_EMPLOYEE(1008L),
    PAY_BASE_TOP_OF_COMPANY(1009L), PAY_BASE_BOTTOM_OF_COMPANY(1010L);

    private final Long id;

    InsurTypeAttrEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
