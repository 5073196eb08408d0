// Stand-in of the SIT base SDK's standard result: per standard version, per welfare type, the
// dimension results with their items.
package kd.sdk.sit.sitbp.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StdResultInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long stdVId;
    private final List<StdInsurTypeResultInfoDTO> stdInsurTypeResultInfoDTOS = new ArrayList<>();

    public StdResultInfoDTO(Long stdVId) {
        this.stdVId = stdVId;
    }

    public Long getStdVId() {
        return stdVId;
    }

    public List<StdInsurTypeResultInfoDTO> getStdInsurTypeResultInfoDTOS() {
        return stdInsurTypeResultInfoDTOS;
    }

    /** The results of one welfare type. */
    public static class StdInsurTypeResultInfoDTO implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Long insurTypeId;
        private final List<StdDimRsInfo> stdDimRsInfos = new ArrayList<>();

        public StdInsurTypeResultInfoDTO(Long insurTypeId) {
            this.insurTypeId = insurTypeId;
        }

        public Long getInsurTypeId() {
            return insurTypeId;
        }

        public List<StdDimRsInfo> getStdDimRsInfos() {
            return stdDimRsInfos;
        }
    }

    /** One dimension result: the items that apply under it. */
    public static class StdDimRsInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final List<StdInsuranceItemDTO> stdInsuranceItemDTOs = new ArrayList<>();

        public List<StdInsuranceItemDTO> getStdInsuranceItemDTOs() {
            return stdInsuranceItemDTOs;
        }
    }
}
