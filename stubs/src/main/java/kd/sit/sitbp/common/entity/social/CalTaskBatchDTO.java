// Stand-in of the SIT base module's CalTaskBatchDTO: one calculation batch of a task: its files and where the results go.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CalTaskBatchDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String batchId;
    private Long insuredPeriodId;
    private Date periodEndDate;
    private Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap;
    private Long socialTaskId;
    private Long reportId;

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setInsuredPeriodId(Long insuredPeriodId) {
        this.insuredPeriodId = insuredPeriodId;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public void setInsuredFileIdDetailMap(Map<Long, CalSocialDetailDTO> insuredFileIdDetailMap) {
        this.insuredFileIdDetailMap = insuredFileIdDetailMap;
    }

    public void setSocialTaskId(Long socialTaskId) {
        this.socialTaskId = socialTaskId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
