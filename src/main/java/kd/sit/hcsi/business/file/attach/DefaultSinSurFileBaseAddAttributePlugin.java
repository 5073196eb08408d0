/*
 * Default page extension: addAttribute sets no value on the page data.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin;

public class DefaultSinSurFileBaseAddAttributePlugin implements ISinSurFileBaseAddAttributePlugin {

    /**
     * 默认不设值
     *
     * @param event 事件
     */
    @Override
    public void addAttribute(SinSurFileBaseAddPageAttributeEvent event) {
    }

}
