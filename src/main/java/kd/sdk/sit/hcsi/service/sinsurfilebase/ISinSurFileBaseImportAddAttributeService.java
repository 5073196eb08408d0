/*
 * Import extension that adds attributes to the entities held by its event.
 */
package kd.sdk.sit.hcsi.service.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;

/**
 * 社保基数档案导入扩展：导入账套属性
 */
public interface ISinSurFileBaseImportAddAttributeService {
    void addImportAttribute(SinSurFileBaseAddAttributeEvent event);
}
