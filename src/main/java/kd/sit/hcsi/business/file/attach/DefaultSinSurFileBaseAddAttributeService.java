/*
 * Default operation extension: addAttribute adds no attribute to the files.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService;

public class DefaultSinSurFileBaseAddAttributeService implements ISinSurFileBaseAddAttributeService {

    /**
     * 默认不新增属性
     *
     * @param event 事件
     */
    @Override
    public void addAttribute(SinSurFileBaseAddAttributeEvent event) {
    }

}
