// Stand-in of the SIT base module's CalTaskProgressInfoDTO: the progress of a calculation run (kept in the app cache, so with getters).
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;

public class CalTaskProgressInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int status;
    private Date startTime;
    private int taskNum;
    private int total;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
