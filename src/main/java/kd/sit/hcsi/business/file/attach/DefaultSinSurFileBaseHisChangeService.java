/*
 * Default change check: isChange leaves the change flag the caller put on the event.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService;

public class DefaultSinSurFileBaseHisChangeService implements ISinSurFileBaseHisChangeService {

    /**
     * 默认不改变是否变更的判断
     *
     * @param event 事件
     */
    @Override
    public void isChange(SinSurFileBaseHisChangeEvent event) {
    }

}
