/*
 * Default template extension: addExcelColumn adds no column to the header rows.
 */
package kd.sit.hcsi.business.file.attach;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin;

public class DefaultSinSurFileBaseImportAddExcelColumnPlugin implements ISinSurFileBaseImportAddExcelColumnPlugin {

    /**
     * 默认不添加列
     *
     * @param event 事件
     */
    @Override
    public void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent event) {
    }

}
