/*
 * Hands one page data entity to an extension; the reference is final, so changes are made on that
 * entity itself.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保基数档案页面关联设值事件：插件可为页面数据设值
 */
public class SinSurFileBaseAddPageAttributeEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject dataEntity;

    public SinSurFileBaseAddPageAttributeEvent(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
