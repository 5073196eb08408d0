/*
 * Import-template extension that adds columns to the header carried by its event.
 */
package kd.sdk.sit.hcsi.formplugin.sinsurfilebase;

import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;

/**
 * 社保基数导入模板扩展：添加excel列
 */
public interface ISinSurFileBaseImportAddExcelColumnPlugin {
    void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent event);
}
