/*
 * Page extension that receives one data entity to set related values on.
 */
package kd.sdk.sit.hcsi.formplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;

/**
 * 社保基数档案页面扩展：关联设值
 */
public interface ISinSurFileBaseAddAttributePlugin {
    void addAttribute(SinSurFileBaseAddPageAttributeEvent event);
}
