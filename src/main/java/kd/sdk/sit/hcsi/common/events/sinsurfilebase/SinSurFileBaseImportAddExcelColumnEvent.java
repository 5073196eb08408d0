/*
 * Gives an extension the import template header as a list of lists of cell maps. The list is
 * final, so new columns are added to the existing inner lists in place.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 导入模板添加excel列事件：插件可在表头行尾添加列
 */
public class SinSurFileBaseImportAddExcelColumnEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<List<Map<String, Object>>> headList;

    public SinSurFileBaseImportAddExcelColumnEvent(List<List<Map<String, Object>>> headList) {
        this.headList = headList;
    }

    public List<List<Map<String, Object>>> getHeadList() {
        return headList;
    }
}
