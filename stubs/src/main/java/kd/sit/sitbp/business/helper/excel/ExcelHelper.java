// Stand-in of the SIT base module's Excel file store: writes the workbook under a temp folder;
// the returned url is its path.
package kd.sit.sitbp.business.helper.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Workbook;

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
}
