// Stand-in of the SIT base module's CalSocialDetailDTO: the file version of one calculation person and its welfare payer.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long filevId;
    private final Long welfarePayerId;

    public CalSocialDetailDTO(Long filevId, Long welfarePayerId) {
        this.filevId = filevId;
        this.welfarePayerId = welfarePayerId;
    }
}
