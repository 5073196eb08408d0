// Stand-in of the SIT base module's data types: the ids of the sitbs_datatype rows.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    AMOUNT(1050L);

    private final Long id;

    SitDataTypeEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
