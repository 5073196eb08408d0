/*
 * The last selection of the launch-calculation page (period, welfare payers and welfare types),
 * saved as JSON in the user's settings after a launch so the page can offer it again.
 */
package kd.sit.hcsi.common.vo;

import java.io.Serializable;
import java.util.Set;

public class LaunchCalculateVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long periodId;
    private Set<Long> welfarePayers;
    private Set<Long> welfareTypes;

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getWelfarePayers() {
        return welfarePayers;
    }

    public void setWelfarePayers(Set<Long> welfarePayers) {
        this.welfarePayers = welfarePayers;
    }

    public Set<Long> getWelfareTypes() {
        return welfareTypes;
    }

    public void setWelfareTypes(Set<Long> welfareTypes) {
        this.welfareTypes = welfareTypes;
    }
}
