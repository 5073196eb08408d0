/*
 * Extension that rewrites base-file item values in place through the event it receives.
 */
package kd.sdk.sit.hcsi.service.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;

/**
 * 社保基数档案扩展：挂接项设值
 */
public interface ISinSurFileBaseReplaceNumValueService {
    void replaceSinSurBaseNumValue(SinSurFileBaseReplaceNumValueEvent event);
}
