/*
 * Default value extension: replaceSinSurBaseNumValue leaves every item value as it is.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseReplaceNumValueService;

public class DefaultSinSurFileBaseReplaceNumValueService implements ISinSurFileBaseReplaceNumValueService {

    /**
     * 默认不改写保险项目的值
     *
     * @param event 事件
     */
    @Override
    public void replaceSinSurBaseNumValue(SinSurFileBaseReplaceNumValueEvent event) {
    }

}
