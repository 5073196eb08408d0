// Stand-in of the SIT base module's data types: the ids of the sitbs_datatype rows and the column
// data type of each.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1010L, "text"), DATE(1030L, "date"), AMOUNT(1050L, "amount");

    private final Long id;
    private final String dataType;

    SitDataTypeEnum(Long id, String dataType) {
        this.id = id;
        this.dataType = dataType;
    }

    public long getId() {
        return id;
    }

    public String getDataType() {
        return dataType;
    }

    public static SitDataTypeEnum getEnumById(Long id) {
        for (SitDataTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
