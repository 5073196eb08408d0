/*
 * Gives an extension an import template sample line as a list of cell maps, together with a type
 * string. Both are final, so cells are changed within the given list.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 导入模板示例行事件：插件可改写示例行的单元格
 */
public class SinSurFileBaseImportSampleLineEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String type;
    private final List<Map<String, Object>> sampleLine;

    public SinSurFileBaseImportSampleLineEvent(String type, List<Map<String, Object>> sampleLine) {
        this.type = type;
        this.sampleLine = sampleLine;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getSampleLine() {
        return sampleLine;
    }
}
