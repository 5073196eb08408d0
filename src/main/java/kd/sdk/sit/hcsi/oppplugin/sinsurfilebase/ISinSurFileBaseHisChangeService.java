/*
 * Operation extension whose decision is written back through the event's setChange.
 */
package kd.sdk.sit.hcsi.oppplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;

/**
 * 社保基数档案操作扩展：判断是否存在更新
 */
public interface ISinSurFileBaseHisChangeService {
    void isChange(SinSurFileBaseHisChangeEvent event);
}
