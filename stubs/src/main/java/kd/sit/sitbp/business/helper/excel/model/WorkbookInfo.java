// Stand-in of the SIT base module's workbook description: the POI workbook, its file name and sheets.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookInfo {
    private final Workbook workbook;
    private final String fileName;
    private final List<SheetInfo> sheetInfoList;

    public WorkbookInfo(Workbook workbook, String fileName, List<SheetInfo> sheetInfoList) {
        this.workbook = workbook;
        this.fileName = fileName;
        this.sheetInfoList = sheetInfoList;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public String fullName() {
        return fileName + ".xlsx";
    }
}
