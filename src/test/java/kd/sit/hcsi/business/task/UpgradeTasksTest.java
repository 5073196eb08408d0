/*
 * Runs each of the upgrade tasks the way the scheduler starts it, on the start seed, and checks
 * the data each one rewrites. The display-scheme task points entries at insurance items, sum items
 * or scheme fields. The file task fills the files' dependent employee and admin org and copies
 * them to calculation persons. The push task links calculation persons to their batch's push log,
 * and the declaration task rebuilds record items from their persons. Every task must disable its
 * own scheduler entry.
 */
package kd.sit.hcsi.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import standin.Host;
import standin.Store;

/**
 * The four upgrade tasks, each started as the scheduler starts it, on the start seed.
 */
class UpgradeTasksTest {

    /**
     * Boots the seed, runs the task by class name and checks that its scheduler entry is now
     * disabled. It returns that entry's id.
     */
    private static long run(Class<?> taskClass) throws Exception {
        Host.boot("stubs/data/seed.json");
        long schTaskId = Host.runTask(taskClass.getName());
        assertFalse(Store.loadById("sch_task", schTaskId).getBoolean("enable"), "the upgrade task disables itself");
        return schTaskId;
    }

    @Test
    void displaySchemeEntriesPointAtItemsSumItemsAndFields() throws Exception {
        run(SinsurDisplaySchUpdateTask.class);
        // Scheme 1's entries are checked by position after the rewrite.
        DynamicObjectCollection entries = Store.loadById("hcsi_displayscheme", 1L).getDynamicObjectCollection("entryentity");
        // Four entries remain, so rewritten entries are matched by position only after the
        // unmatched entry is removed.
        assertEquals(4, entries.size(), "the entry whose number matches no insurance item is dropped");
        assertEquals("sitbs_insuranceitem", entries.get(0).getString("itemclasstype"));
        assertEquals(101L, entries.get(0).getLong("itemclass.id"));
        assertEquals("YL", entries.get(0).getString("itemclass.number"));
        assertEquals("sitbs_sumitem", entries.get(1).getString("itemclasstype"));
        // Sum-item entries store the sum item's boid, 2001, not a version id.
        assertEquals(2001L, entries.get(1).getLong("itemclass.id"), "sum items are referenced by boid");
        assertEquals(3001L, entries.get(2).getLong("itemclass.id"), "a known 1020_S field is reused");
        // An entry for a field the system did not know gets a newly created scheme field, which is
        // marked deleted and attached to a fixed scheme column.
        DynamicObject created = Store.loadById("sitbs_schemefield", entries.get(3).getLong("itemclass.id"));
        assertEquals("empnumber", created.getString("number"));
        assertTrue(created.getBoolean("isdelete"));
        assertEquals(1827632453704002560L, created.getLong("schemecol"));
    }

    @Test
    void fileDepEmpFilledAndCalPersonsRefreshed() throws Exception {
        run(SinsurFileDepEmpUpdateTask.class);
        DynamicObject file = Store.loadById("hcsi_sinsurfile", 501L);
        assertEquals(701L, file.getLong("depemp.id"));
        assertEquals(801L, file.getLong("adminorg.id"));
        DynamicObject unmatched = Store.loadById("hcsi_sinsurfile", 502L);
        // A file that matched no employee ends with 0 in both fields, not the -1 marker.
        assertEquals(0L, unmatched.getLong("depemp.id"), "the -1 marker is reset to 0");
        assertEquals(0L, unmatched.getLong("adminorg.id"));
        DynamicObject calPerson = Store.loadById("hcsi_calperson", 1001L);
        assertEquals(701L, calPerson.getLong("depemp.id"));
        assertEquals(801L, calPerson.getLong("adminorg.id"));
        // Besides the file's two fields, the calculation person also gets its personnel and
        // job-relation references.
        assertEquals(1201L, calPerson.getLong("percrev.id"));
        assertEquals(1301L, calPerson.getLong("empjobrelv.id"));
    }

    @Test
    void calPersonsPointAtThePushLogOfTheirBatch() throws Exception {
        run(SInsurCalPersonPushUpdateTask.class);
        assertEquals(1401L, Store.loadById("hcsi_calperson", 1001L).getLong("pushlognew.id"));
        // A person whose batch has no push log keeps an empty reference.
        assertEquals(0L, Store.loadById("hcsi_calperson", 1002L).getLong("pushlognew.id"), "a batch without a push log is left");
    }

    @Test
    void dclRecordItemsRebuiltFromTheirPersons() throws Exception {
        run(DclRecordInsuranceItemUpdateTask.class);
        // Item ids are collected into a set, so the check ignores row order.
        Set<Long> items = Store.loadById("hcsi_dclrecord", 1501L).getDynamicObjectCollection("mulinsuranceitem").stream()
                .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toSet());
        assertEquals(new HashSet<>(java.util.Arrays.asList(101L, 103L)), items, "the stale item 102 is replaced");
        assertTrue(Store.loadById("hcsi_dclrecord", 1502L).getDynamicObjectCollection("mulinsuranceitem").isEmpty(),
                "a record without persons ends with no items");
        // The rebuild changes items only, and no record is added or removed.
        assertEquals(2, Store.loadAll("hcsi_dclrecord").size());
    }

    @Test
    void anUnknownFieldOfTwoSchemesGetsOneSchemeField() throws Exception {
        // Booted directly instead of through the run helper, so the second scheme saved below is
        // not wiped before the task runs.
        Host.boot("stubs/data/seed.json");
        HRBaseServiceHelper schemes = HRBaseServiceHelper.create("hcsi_displayscheme");
        DynamicObject second = schemes.generateEmptyDynamicObject();
        second.set("id", 2L);
        second.set("number", "DS02");
        DynamicObject entry = second.getDynamicObjectCollection("entryentity").addNew();
        entry.set("fieldtype", "1");
        entry.set("field", "empnumber");
        schemes.saveOne(second);
        // Started without the run helper for the same reason, so both schemes exist when the task
        // runs.
        Host.runTask(SinsurDisplaySchUpdateTask.class.getName());
        DynamicObject[] fields = HRBaseServiceHelper.create("sitbs_schemefield").query("id", new QFilter("number", "=", "empnumber").toArray());
        // Two schemes that name the same unknown field share one created scheme field, and the
        // second scheme's entry points at it.
        assertEquals(1, fields.length);
        assertEquals(fields[0].getLong("id"), Store.loadById("hcsi_displayscheme", 2L).getDynamicObjectCollection("entryentity").get(0).getLong("itemclass.id"));
    }
}
