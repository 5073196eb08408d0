/*
 * Event shared by the two insurance data sync hooks. The select field set and the data list can be
 * edited in place or replaced through their setters. After a replacement the caller's old
 * reference is stale, so it must read both back from the event once the hook returns. The
 * calculation person array is fixed, but its elements are the caller's own objects.
 */
package kd.sdk.sit.hcsi.common.events.insurancedata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保数据同步事件：查询前可补充查询字段，构建后可改写发送给算薪的数据列表
 */
public class AfterInsuranceDataListEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private Set<String> selectFieldSet;
    private List<Map<String, Object>> insuranceDataList;
    private final DynamicObject[] calPersonDys;

    public AfterInsuranceDataListEvent(Set<String> selectFieldSet, List<Map<String, Object>> insuranceDataList,
            DynamicObject[] calPersonDys) {
        this.selectFieldSet = selectFieldSet;
        this.insuranceDataList = insuranceDataList;
        this.calPersonDys = calPersonDys;
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }

    public void setSelectFieldSet(Set<String> selectFieldSet) {
        this.selectFieldSet = selectFieldSet;
    }

    public List<Map<String, Object>> getInsuranceDataList() {
        return insuranceDataList;
    }

    public void setInsuranceDataList(List<Map<String, Object>> insuranceDataList) {
        this.insuranceDataList = insuranceDataList;
    }

    public DynamicObject[] getCalPersonDys() {
        return calPersonDys;
    }
}
