/*
 * Passes a list of data entities to extensions that add attributes. The list reference is final,
 * so an extension changes the entities or the list's contents, not the field.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保基数档案新增账套属性事件：插件可为档案数据补充属性
 */
public class SinSurFileBaseAddAttributeEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<DynamicObject> dataEntities;

    public SinSurFileBaseAddAttributeEvent(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
