// Stand-in of the SIT base module's insurance-type attributes: id and field key of each attribute.
package kd.sit.sitbp.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1010L, "personalcontribution"),
    PAY_BASE_OF_COMPANY(1020L, "companycontribution"),
    PAY_PROPORTION_OF_EMPLOYEE(1030L, "personalproportion"),
    PAY_PROPORTION_OF_COMPANY(1040L, "companyproportion"),
    PAY_FIXED_OF_EMPLOYEE(1050L, "personalfixed"),
    PAY_FIXED_OF_COMPANY(1060L, "companyfixed"),
    PAY_BASE_TOP_OF_EMPLOYEE(1070L, null),
    PAY_BASE_BOTTOM_OF_EMPLOYEE(1080L, null),
    PAY_BASE_TOP_OF_COMPANY(1130L, null),
    PAY_BASE_BOTTOM_OF_COMPANY(1140L, null);

    private final Long id;
    private final String attrKey;

    InsurTypeAttrEnum(Long id, String attrKey) {
        this.id = id;
        this.attrKey = attrKey;
    }

    public Long getId() {
        return id;
    }

    /** Field key to attribute id, for the attributes that have a field of their own. */
    public static Map<String, Long> getAttrKeyAndIdBiMap() {
        Map<String, Long> map = new LinkedHashMap<>();
        for (InsurTypeAttrEnum attr : values()) {
            if (attr.attrKey != null) {
                map.put(attr.attrKey, attr.id);
            }
        }
        return map;
    }
}
