/*
 * Drives SocialDetailDownLoadTask end to end on the scheme seed, then tests the column-ordering
 * rule on its own. The export starts with the task locks held under the export key, the user's
 * saved column settings for the person list, and a map from task id to display scheme. It writes
 * one sheet per task number and hands the file path to a progress form on the view. It then
 * records an export log and releases the locks.
 */
package kd.sit.hcsi.business.cal.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.helper.listpage.ColumnEntity;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import standin.Host;
import standin.HostState;
import standin.Store;
import standin.View;

/**
 * E4: Excel export of the calculation persons of two tasks; then the column-order rule it rests on.
 */
class SocialDetailDownLoadTaskTest {
    @Test
    void exportOfTwoTasks() throws Exception {
        Host.boot("seeds/scheme.json");
        // Locks are taken under the export operation key, so the empty lock table at the end
        // proves the task released them.
        for (String taskId : Arrays.asList("801", "802")) {
            MutexServiceHelper.require("hcsi_sinsurtask", taskId, SocialOperationEnum.OP_EXPORTDETAIL.getOperationKey());
        }
        // User 1's settings show the name and hide calstatus and item 502. Task 801 has no scheme
        // entry and follows these settings, while task 802 follows scheme 1601, which omits the
        // name and includes 502.
        UserConfigServiceHelper.setSetting(1L, "hcsi_calperson.listcolumns",
                "{\"sinsurfilev.person.name\": true, \"calstatus\": false, \"502\": false}");
        View view = new View("hcsi_calperson", null);
        SocialDetailDownLoadTask task = new SocialDetailDownLoadTask(Arrays.asList(801L, 802L), view,
                Collections.singletonMap("802", 1601L));
        // Person ids are grouped by task id as a string, the same key form the scheme map uses.
        task.addData("801", Arrays.asList(901L, 902L));
        task.addData("802", Collections.singletonList(903L));
        task.execute();

        assertEquals("引出进度", view.shownForms.get(0).getCaption());
        // The progress form's closeData carries the written file's path, which is opened here as a
        // workbook.
        String url = (String) ((Map<?, ?>) view.shownForms.get(0).getCustomParam("closeData")).get("url");
        try (Workbook workbook = new XSSFWorkbook(new FileInputStream(url))) {
            assertEquals(2, workbook.getNumberOfSheets());
            Sheet scheme = workbook.getSheet("T802");
            // Numeric cells print as doubles, such as 1.0. The last row is a totals row that adds
            // each numeric column: 50.0 + 240.5 = 290.5 on sheet T801.
            assertEquals(Arrays.asList("序号|档案编号|单位养老|养老个人|合计", "1.0|F701|0.0|30.0|30.0", "合计||0.0|30.0|30.0"), rows(scheme));
            assertEquals(Arrays.asList("序号|姓名|档案编号|生效日期|养老合计|分公司合计|海外合计|无编码合计|养老个人",
                    "1.0|张三|F701|2024-01-01|50.0|0.0|0.0|0.0|50.0",
                    "2.0|李四|F702|2024-02-01|240.5|0.0|0.0|0.0|80.5",
                    "合计||||290.5|0.0|0.0|0.0|130.5"), rows(workbook.getSheet("T801")));
        }
        DynamicObject log = Store.loadAll("bos_exportlog").get(0);
        // Status "1" with total and complete both 3 covers the three persons across the two tasks,
        // and the log keeps the same download path.
        assertEquals("1|3|3|" + url, log.getString("exportstatus") + "|" + log.getInt("total") + "|"
                + log.getInt("complete") + "|" + log.getString("downloadurl"));
        assertTrue(HostState.LOCKS.isEmpty(), "export locks released");
    }

    @Test
    void columnsInUserOrderHiddenDroppedRestAfter() {
        Map<String, ColumnEntity> columns = new LinkedHashMap<>();
        for (String key : Arrays.asList("a", "fseq", "b", "c")) {
            ColumnEntity column = new ColumnEntity();
            column.setListFieldKey(key);
            columns.put(key, column);
        }
        Map<String, Boolean> user = new LinkedHashMap<>();
        user.put("b", true);
        user.put("a", false);
        List<ColumnEntity> sorted = ExportDetailHelper.sortColumns(columns, user);
        assertEquals(Arrays.asList("fseq", "b", "c"), sorted.stream().map(ColumnEntity::getListFieldKey).collect(Collectors.toList()));
        assertEquals(Collections.singleton("c"), columns.keySet(), "the unplaced columns stay in the given map");
    }

    /**
     * Joins each row's cells with "|". The row iterator yields only cells that exist, so blank
     * cells that were never created leave no gap.
     */
    private static List<String> rows(Sheet sheet) {
        return StreamSupport.stream(sheet.spliterator(), false).map(row -> StreamSupport.stream(row.spliterator(), false)
                .map(Object::toString).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }
}
