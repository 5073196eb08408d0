/*
 * Exercises SinSurFileDepEmpHelper in two forms. updateSinSurFileDemEmp works on plain maps with
 * employeeId, sinsurstatus, bsed and bsled, and writes depemp and adminorg back into them.
 * validateSinSurFileDemEmp and setSinSurFileDepEmp work on hcsi_sinsurfile objects and return
 * error maps holding the checked object under data and a code under errorCode. The depemp seed is
 * booted before each test. In it, employee 3 has no positions at all.
 */
package kd.sit.hcsi.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Values;

/**
 * The check and the choice of a file's primary position and admin org from the hrpi relations.
 */
class SinSurFileDepEmpHelperTest {

    @BeforeEach
    void boot() {
        Host.boot("seeds/depemp.json");
    }

    /**
     * Builds the map form that the update helper reads. Dates go through Values.toDate, and the
     * number is made from the employee id, so employee 1 gives F1.
     */
    private static Map<String, Object> file(long employeeId, String status, String bsed, String bsled) {
        Map<String, Object> file = new HashMap<>();
        file.put("employeeId", employeeId);
        file.put("number", "F" + employeeId);
        file.put("sinsurstatus", status);
        file.put("bsed", Values.toDate(bsed));
        file.put("bsled", Values.toDate(bsled));
        return file;
    }

    /**
     * Wraps one file in a list because the helper takes a batch. It returns the same map, so the
     * test can read what the helper wrote into it in place.
     */
    private static Map<String, Object> update(Map<String, Object> file) {
        List<Map<String, Object>> files = new ArrayList<>();
        files.add(file);
        SinSurFileDepEmpHelper.updateSinSurFileDemEmp(files);
        return file;
    }

    @Test
    void normalFileTakesThePrimaryPositionAtItsEndDateOthersAtTheirStartDate() {
        // A normal file is matched at its end date bsled, which picks position 12 and org 82. A
        // stopped file with the same end date is matched at its start date and gets 11 and 81
        // instead.
        Map<String, Object> normal = update(file(1L, "normal", "2024-01-01", "2024-08-31"));
        assertEquals(12L, normal.get("depemp"));
        assertEquals(82L, normal.get("adminorg"));
        Map<String, Object> stopped = update(file(1L, "stop", "2024-02-01", "2024-08-31"));
        assertEquals(11L, stopped.get("depemp"));
        assertEquals(81L, stopped.get("adminorg"));
    }

    @Test
    void withoutACoveringPrimaryPositionTheLatestEndedOneIsTaken() {
        // No primary position of employee 2 covers the 2023 dates, so the one that ended latest
        // supplies 22 and 85.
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

    private static DynamicObject sinSurFile(long employeeId, long depEmpId) {
        DynamicObject file = HRBaseServiceHelper.create("hcsi_sinsurfile").generateEmptyDynamicObject();
        file.set("employee", employeeId);
        file.set("depemp", depEmpId);
        return file;
    }

    /**
     * Matches by identity, because each error map carries the checked object itself under data.
     */
    private static String errorOf(List<Map<String, Object>> errors, DynamicObject file) {
        for (Map<String, Object> error : errors) {
            if (error.get("data") == file) {
                return (String) error.get("errorCode");
            }
        }
        return null;
    }

    @Test
    void filledPositionsAreCheckedAndEmptyOnesFilledFromTheRelations() {
        // Five cases, where 0 means no position set: a valid position, employee 1's position 12
        // given to employee 2, an unknown position 99, an employee with no relation, and an empty
        // position to fill.
        DynamicObject valid = sinSurFile(1L, 12L);
        DynamicObject otherEmployee = sinSurFile(2L, 12L);
        DynamicObject missing = sinSurFile(1L, 99L);
        DynamicObject noRelation = sinSurFile(3L, 0L);
        DynamicObject toFill = sinSurFile(1L, 0L);
        List<DynamicObject> files = java.util.Arrays.asList(valid, otherEmployee, missing, noRelation, toFill);
        List<Map<String, Object>> errors = SinSurFileDepEmpHelper.validateSinSurFileDemEmp(files, "API");
        // Only the three bad files produce errors. The valid file still gets its admin org filled,
        // and the empty one takes position 12 and org 82.
        assertEquals(3, errors.size());
        assertEquals("F016", errorOf(errors, otherEmployee));
        assertEquals("F015", errorOf(errors, missing));
        assertEquals("F018", errorOf(errors, noRelation));
        assertEquals(82L, valid.getLong("adminorg.id"));
        assertEquals(12L, toFill.getLong("depemp.id"), "the primary effective position that ends last");
        assertEquals(82L, toFill.getLong("adminorg.id"));
    }

    @Test
    void withoutPrimaryEffectivePositionsTheDataSourceDecides() {
        DynamicObject api = sinSurFile(2L, 0L);
        // Employee 2 has no primary effective position. With source API any relation is taken and
        // no error is returned, while IMPORT reports F018 instead.
        assertEquals(0, SinSurFileDepEmpHelper.setSinSurFileDepEmp(java.util.Collections.singletonList(api), "API").size());
        assertEquals(22L, api.getLong("depemp.id"), "the API takes any relation");
        DynamicObject imported = sinSurFile(2L, 0L);
        assertEquals("F018", SinSurFileDepEmpHelper.setSinSurFileDepEmp(java.util.Collections.singletonList(imported), "IMPORT").get(0).get("errorCode"));
        // The single-object overload returns null rather than an error list when the choice is not
        // unique.
        assertEquals(null, SinSurFileDepEmpHelper.setSinSurFileDepEmp(sinSurFile(1L, 0L)), "two primary positions are not unique");
    }
}
