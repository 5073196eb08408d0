/*
 * Default import extension that leaves the import template unchanged: addSampleLine ignores the
 * event it receives, so no sample line is ever added.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportSampleLineEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportExtPlugin;

public class DefaultSinSurFileBaseImportExtPlugin implements ISinSurFileBaseImportExtPlugin {

    /**
     * 默认不添加示例行
     *
     * @param event 事件
     */
    @Override
    public void addSampleLine(SinSurFileBaseImportSampleLineEvent event) {
    }

}
