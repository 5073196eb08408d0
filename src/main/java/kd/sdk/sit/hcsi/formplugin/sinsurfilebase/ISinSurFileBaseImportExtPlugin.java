/*
 * Import-template extension that receives the typed sample line and may rewrite its cells.
 */
package kd.sdk.sit.hcsi.formplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportSampleLineEvent;

/**
 * 社保基数导入模板扩展：添加示例行
 */
public interface ISinSurFileBaseImportExtPlugin {
    void addSampleLine(SinSurFileBaseImportSampleLineEvent event);
}
