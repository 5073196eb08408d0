/*
 * Operation extension that receives the entity list to add attributes to.
 */
package kd.sdk.sit.hcsi.oppplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;

/**
 * 社保基数档案操作扩展：新增账套属性
 */
public interface ISinSurFileBaseAddAttributeService {
    void addAttribute(SinSurFileBaseAddAttributeEvent event);
}
