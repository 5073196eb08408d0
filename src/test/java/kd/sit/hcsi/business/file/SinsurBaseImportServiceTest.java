/*
 * Drives SinsurBaseImportService against the files seed. It covers templates for a set of files
 * under payer 21 and standard 31, the background export of current bases reported through
 * SITAppCache, the workbook of failed rows, and the header layout read back from a standard. Each
 * workbook-producing method returns or caches a file path, and open reads the first sheet of it
 * with Apache POI. Template type "1" lays out four columns per welfare type after four fixed ones,
 * while type "2" has fixed columns with the welfare type as a column of its own.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;

/**
 * Import templates, the export of current bases and the failed-rows workbook.
 */
class SinsurBaseImportServiceTest {
    private final SinsurBaseImportService service = new SinsurBaseImportService();

    @BeforeEach
    void boot() {
        Host.boot("seeds/files.json");
    }

    private static Sheet open(String path) throws Exception {
        // Checking that the file exists first gives a clear message instead of a POI exception
        // when the path is wrong.
        assertTrue(new File(path).isFile(), "the workbook is stored at " + path);
        Workbook workbook = WorkbookFactory.create(new File(path));
        return workbook.getSheetAt(0);
    }

    private static String cell(Sheet sheet, int row, int column) {
        Row sheetRow = sheet.getRow(row);
        // POI leaves unwritten rows and cells absent, so both cases return null rather than
        // throwing.
        return sheetRow == null || sheetRow.getCell(column) == null ? null : sheetRow.getCell(column).toString();
    }

    @Test
    void standardTemplateHasTheStandardsWelfareTypesAndTheFiles() throws Exception {
        // Type 1 layout: rows 0 and 1 hold the payer and standard captions, row 4 the field keys,
        // row 5 the display titles (prefixed with *), and file rows start at row 6.
        String url = service.exportStdBaseExcelTemplate(Collections.singletonList(501L), 21L, 41L, 31L, true, "1");
        Sheet sheet = open(url);
        assertEquals("参保单位=“深圳参保单位”", cell(sheet, 0, 0));
        assertEquals("参保标准=“深圳标准”", cell(sheet, 1, 0));
        List<String> keys = new ArrayList<>();
        for (int column = 0; column < 12; column++) {
            keys.add(cell(sheet, 4, column));
        }
        // Four fixed columns plus four for each of YL and YB give 12, the count that
        // getHeaderListByType also reports for type 1.
        assertEquals(Arrays.asList("sinsurfile.number", "name", "empnumber", "bsed", "YL.insured", "YL.personalcontribution",
                "YL.companycontribution", "YL.remarks", "YB.insured", "YB.personalcontribution", "YB.companycontribution", "YB.remarks"), keys);
        assertEquals("*养老保险.是否参保", cell(sheet, 5, 4));
        assertEquals(Arrays.asList("F1", "张三", "E1"), Arrays.asList(cell(sheet, 6, 0), cell(sheet, 6, 1), cell(sheet, 6, 2)));
    }

    @Test
    void onlyBaseTemplateHasTheFixedColumns() throws Exception {
        // Type 2 is shorter: keys on row 2, titles on row 3 and data from row 4.
        Sheet sheet = open(service.exportStdBaseExcelTemplate(Collections.singletonList(501L), 21L, 41L, 31L, true, "2"));
        assertEquals("sinsurfile.number", cell(sheet, 2, 0));
        assertEquals("welfaretype.name", cell(sheet, 2, 3));
        assertEquals("remarks", cell(sheet, 2, 8));
        assertEquals("*险种.名称", cell(sheet, 3, 3));
        assertEquals("F1", cell(sheet, 4, 0));
    }

    @Test
    void exportOfCurrentBasesReportsProgressAndUrl() throws Exception {
        // This overload reports through the cache key instead of returning a path. An empty file
        // list still exports the payer's two current files, with status, count and exportUrl
        // stored under export-test.
        service.exportStdBaseExcelTemplate(new ArrayList<DynamicObject>(), 21L, 41L, 31L, "export-test");
        ISITAppCache cache = SITAppCache.get("export-test");
        assertEquals("success", cache.get("status", String.class));
        assertEquals(Integer.valueOf(2), cache.get("complete", Integer.class), "both current files of the payer");
        Sheet sheet = open(cache.get("exportUrl", String.class));
        // The test accepts F1 on either row 6 or row 7 and reads its values from whichever row
        // holds it.
        int row = "F1".equals(cell(sheet, 6, 0)) ? 6 : 7;
        assertEquals("是", cell(sheet, row, 4));
        assertEquals("8000", cell(sheet, row, 5));
        assertEquals("9000", cell(sheet, row, 6));
        assertEquals("备注A", cell(sheet, row, 7));
    }

    @Test
    void failedRowsWorkbookCarriesTheMessageBeforeTheRow() throws Exception {
        Map<Integer, String> header = new HashMap<>();
        header.put(0, "sinsurfile.number");
        header.put(1, "name");
        Map<Integer, String> row = new HashMap<>();
        row.put(0, "F9");
        row.put(1, "李四");
        // Index 5 is stored as the string "5", and false as "0".
        Map<String, String> err = service.assembleErrMap(5, false, "F9", "档案不存在");
        assertEquals("5", err.get("dataIndex"));
        assertEquals("0", err.get("isAll"));
        // Two header rows are passed, keys and titles, as a template has them. The failed row is
        // written with its message in column 0 and its own cells shifted right by one, so F9
        // appears in column 1.
        String path = service.genErrDataExcel(Arrays.asList(header, header), Collections.singletonList(row),
                Collections.singletonList(err), "2", 41L, 31L);
        Sheet sheet = open(path);
        boolean found = false;
        for (Row sheetRow : sheet) {
            if (sheetRow.getCell(0) != null && "档案不存在".equals(sheetRow.getCell(0).toString())) {
                found = "F9".equals(cell(sheet, sheetRow.getRowNum(), 1));
            }
        }
        assertTrue(found, "the failed row is written with its message in column 0");
    }

    @Test
    void uploadedSheetLayoutIsReadFromTheStandard() {
        Map<String, String> descMap = new HashMap<>();
        // Reading the type-1 layout also fills descMap, here with the standard name, and returns
        // 12-column header rows.
        List<List<Map<String, Object>>> header = service.getHeaderListByType(41L, 31L, "1", descMap);
        assertEquals(12, header.get(0).size());
        assertEquals("深圳标准", descMap.get("sinSurStdName"));
        Map<Integer, DynamicObject> columns = new HashMap<>();
        // Returns the payer id and fills columns with the welfare type at each group's first
        // column: type 11 at 4 and type 12 at 8, four columns apart.
        Map<String, Long> ids = service.assembleSinsurWelfareDyMap(31L, 41L, columns);
        assertEquals(Long.valueOf(21L), ids.get("welfarepayer"));
        assertEquals(11L, columns.get(4).getLong("id"));
        assertEquals(12L, columns.get(8).getLong("id"));
        assertEquals(9, service.getHeaderListByType(41L, 31L, "2", descMap).get(0).size());
    }
}
