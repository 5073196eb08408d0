// Stand-in of the SIT base module's CalSocialDetailDTO: the file version of one calculation person and its welfare payer.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long filevId;
    private Long welfarePayerId;

    public CalSocialDetailDTO() {
    }

    public CalSocialDetailDTO(Long filevId, Long welfarePayerId) {
        this.filevId = filevId;
        this.welfarePayerId = welfarePayerId;
    }

    public Long getFilevId() {
        return filevId;
    }

    public void setFilevId(Long filevId) {
        this.filevId = filevId;
    }

    public Long getWelfarePayerId() {
        return welfarePayerId;
    }

    public void setWelfarePayerId(Long welfarePayerId) {
        this.welfarePayerId = welfarePayerId;
    }
}
