package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Values;

/**
 * The choice of a file's primary position by the date its status names.
 */
class SinSurFileDepEmpHelperTest {

    @BeforeEach
    void boot() {
        Host.boot("seeds/depemp.json");
    }

    private static Map<String, Object> file(long employeeId, String status, String bsed, String bsled) {
        Map<String, Object> file = new HashMap<>();
        file.put("employeeId", employeeId);
        file.put("number", "F" + employeeId);
        file.put("sinsurstatus", status);
        file.put("bsed", Values.toDate(bsed));
        file.put("bsled", Values.toDate(bsled));
        return file;
    }

    private static Map<String, Object> update(Map<String, Object> file) {
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);
        SinSurFileDepEmpHelper.updateSinSurFileDemEmp(files);
        return file;
    }

    @Test
    void normalFileTakesThePrimaryPositionAtItsEndDateOthersAtTheirStartDate() {
        Map<String, Object> normal = update(file(1L, "normal", "2024-01-01", "2024-08-31"));
        assertEquals(12L, normal.get("depemp"));
        assertEquals(82L, normal.get("adminorg"));
        Map<String, Object> stopped = update(file(1L, "stop", "2024-02-01", "2024-08-31"));
        assertEquals(11L, stopped.get("depemp"));
        assertEquals(81L, stopped.get("adminorg"));
    }

    @Test
    void withoutACoveringPrimaryPositionTheLatestEndedOneIsTaken() {
        Map<String, Object> file = update(file(2L, "normal", "2023-01-01", "2023-12-31"));
        assertEquals(22L, file.get("depemp"));
        assertEquals(85L, file.get("adminorg"));
    }

    @Test
    void anEmployeeWithoutPositionsIsLeftUnchanged() {
        Map<String, Object> file = update(file(3L, "normal", "2024-01-01", "2024-12-31"));
        assertFalse(file.containsKey("depemp"));
        assertFalse(file.containsKey("adminorg"));
    }
}
