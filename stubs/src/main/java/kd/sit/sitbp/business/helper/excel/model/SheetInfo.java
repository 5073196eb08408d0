// Stand-in of the SIT base module's sheet description: the key of the data it shows, its POI
// sheet and its head bar (one head row).
package kd.sit.sitbp.business.helper.excel.model;

import org.apache.poi.ss.usermodel.Sheet;

public class SheetInfo {
    private final String dataKey;
    private final Sheet sheet;
    private final HeadCellBar headCellBar;

    public SheetInfo(String dataKey, Sheet sheet, HeadCellBar headCellBar) {
        this.dataKey = dataKey;
        this.sheet = sheet;
        this.headCellBar = headCellBar;
    }

    public String getDataKey() {
        return dataKey;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public HeadCellBar getHeadCellBar() {
        return headCellBar;
    }
}
