// Stand-in of the SIT base module's DTO of a person's HR records (ids of the file version and of
// the person's records at a date).
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class HrpiPersonInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private long sinsurFileVId;
    private long sinsurFileBoId;
    private long personHrId;
    private long employeeId;
    private long depempId;
    private long adminorgId;
    private long percrevId;
    private long empjobrelvId;

    public Long getSinsurFileVId() {
        return sinsurFileVId;
    }

    public void setSinsurFileVId(long sinsurFileVId) {
        this.sinsurFileVId = sinsurFileVId;
    }

    public long getSinsurFileBoId() {
        return sinsurFileBoId;
    }

    public void setSinsurFileBoId(long sinsurFileBoId) {
        this.sinsurFileBoId = sinsurFileBoId;
    }

    public long getPersonHrId() {
        return personHrId;
    }

    public void setPersonHrId(long personHrId) {
        this.personHrId = personHrId;
    }

    public long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public long getDepempId() {
        return depempId;
    }

    public void setDepempId(long depempId) {
        this.depempId = depempId;
    }

    public long getAdminorgId() {
        return adminorgId;
    }

    public void setAdminorgId(long adminorgId) {
        this.adminorgId = adminorgId;
    }

    public long getPercrevId() {
        return percrevId;
    }

    public void setPercrevId(long percrevId) {
        this.percrevId = percrevId;
    }

    public long getEmpjobrelvId() {
        return empjobrelvId;
    }

    public void setEmpjobrelvId(long empjobrelvId) {
        this.empjobrelvId = empjobrelvId;
    }
}
