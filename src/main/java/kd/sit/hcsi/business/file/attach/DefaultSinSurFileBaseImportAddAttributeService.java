/*
 * Default import extension: addImportAttribute adds no attribute to the imported files.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService;

public class DefaultSinSurFileBaseImportAddAttributeService implements ISinSurFileBaseImportAddAttributeService {

    /**
     * 默认不新增属性
     *
     * @param event 事件
     */
    @Override
    public void addImportAttribute(SinSurFileBaseAddAttributeEvent event) {
    }

}
