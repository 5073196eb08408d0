/*
 * Progress of one audit or unaudit run over the persons of social insurance tasks, kept in the app
 * cache of the run's record id under "SocialTaskAuditProgress_<recordId>" for the progress page:
 * status 1 while running and 2 when finished, the task and file counts, and the persons that
 * succeeded or failed so far.
 */
package kd.sit.hcsi.business.cal;

import java.io.Serializable;
import java.util.Date;

/**
 * 社保任务审核/反审核进度
 */
public class SocialTaskAuditProgressDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private int status;
    private Date startTime;
    private Date endTime;
    private int taskNum;
    private int fileNum;
    private int success;
    private int fail;
    private String opKey;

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

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getFileNum() {
        return fileNum;
    }

    public void setFileNum(int fileNum) {
        this.fileNum = fileNum;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
