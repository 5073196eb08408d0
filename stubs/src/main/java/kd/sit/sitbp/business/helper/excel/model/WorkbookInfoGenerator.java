// Stand-in of the SIT base module's workbook generators, found by name. "socialDetailExport": one
// sheet per task (named by the task number, data key the task id, in the order of "socialTaskMap"),
// with a head row of the task's columns from "socialTaskItemMap".
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;

public class WorkbookInfoGenerator {
    @SuppressWarnings("unchecked")
    public static WorkbookInfo generateWith(String generator, Map<String, Object> params) {
        if (!"socialDetailExport".equals(generator)) {
            throw new IllegalArgumentException("No workbook generator " + generator);
        }
        XSSFWorkbook workbook = new XSSFWorkbook();
        Map<String, DynamicObject> tasks = (Map<String, DynamicObject>) params.get("socialTaskMap");
        Map<String, List<ColumnEntity>> columnsOfTask = (Map<String, List<ColumnEntity>>) params.get("socialTaskItemMap");
        List<SheetInfo> sheets = new ArrayList<>(tasks.size());
        for (Map.Entry<String, DynamicObject> task : tasks.entrySet()) {
            List<ColumnEntity> columns = columnsOfTask.get(task.getKey());
            if (columns == null) {
                continue;
            }
            Sheet sheet = workbook.createSheet(task.getValue().getString("number"));
            Row head = sheet.createRow(0);
            List<HeadCellInfo> cells = new ArrayList<>(columns.size());
            for (ColumnEntity column : columns) {
                head.createCell(cells.size()).setCellValue(column.getListFieldName());
                cells.add(new HeadCellInfo(column.getListFieldKey(), column.getDisplayFormatString()));
            }
            sheets.add(new SheetInfo(task.getKey(), sheet, new HeadCellBar(cells)));
        }
        return new WorkbookInfo(workbook, (String) params.get("fileName"), sheets);
    }
}
