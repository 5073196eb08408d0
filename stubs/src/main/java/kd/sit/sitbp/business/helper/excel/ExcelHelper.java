// Stand-in of the SIT base module's Excel file store: writes the workbook under a temp folder;
// the returned url is its path.
package kd.sit.sitbp.business.helper.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.HeadCellInfo;
import kd.sit.sitbp.business.helper.excel.model.SheetInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;

public class ExcelHelper {
    public static String storeFile(Workbook workbook, String fileName) throws IOException {
        return storeFilePath(workbook, fileName);
    }

    public static String storeFilePath(Workbook workbook, String fileName) throws IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-files");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        return file.getAbsolutePath();
    }

    public static String storeFileAndGetSafeURL(String appId, String formId, Workbook workbook, String fileName) {
        try {
            return storeFilePath(workbook, fileName);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of the batch go below the head row of the sheet of its data key, from its start index. */
    public static void writeData(WorkbookInfo workbookInfo, DataBatch<Map<String, Object>> batch, ExportResult result) {
        for (SheetInfo sheetInfo : workbookInfo.getSheetInfoList()) {
            if (!sheetInfo.getDataKey().equals(batch.getDataKey())) {
                continue;
            }
            List<HeadCellInfo> cells = sheetInfo.getHeadCellBar().getContentHeadCellInfoList();
            int rowIndex = 1 + batch.getStartIndex();
            for (Map<String, Object> data : batch.getDataList()) {
                Row row = sheetInfo.getSheet().createRow(rowIndex++);
                for (int i = 0; i < cells.size(); i++) {
                    Object value = data.get(cells.get(i).getValueProp());
                    Cell cell = row.createCell(i);
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Date) {
                        String format = cells.get(i).getFormat();
                        cell.setCellValue(new SimpleDateFormat(format == null ? "yyyy-MM-dd" : format).format((Date) value));
                    } else if (value != null) {
                        cell.setCellValue(String.valueOf(value));
                    }
                }
            }
        }
    }
}
