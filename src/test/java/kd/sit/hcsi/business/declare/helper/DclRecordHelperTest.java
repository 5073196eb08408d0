/*
 * Calls DclRecordHelper's queries, mutex helpers and form builders against the declaration seed.
 * The lock steps must run in this order, since each getLockInfo result depends on which operation
 * key holds record 2001 at that moment.
 */
package kd.sit.hcsi.business.declare.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import standin.Host;

/**
 * F2: the helper's queries, locks, forms and combo names on the declaration seed.
 */
class DclRecordHelperTest {
    @Test
    void queriesLocksAndForms() {
        Host.boot("seeds/dcl.json");
        // D maps to the name shown for the discarded status.
        assertEquals("已废弃", DclRecordHelper.getComboPropAndNameMap("hcsi_dclrecord", "dclstatus").get("D"));
        assertEquals(1, DclRecordHelper.queryNormalDclRecordsByQFilter(new QFilter("insuredcompany", "=", 10L)).size());
        assertEquals(702L, DclRecordHelper.queryDclPersonsByQFilter("sinsurfile.id", new QFilter("dclrecord", "=", 2001L), null)
                .get(0).getLong("sinsurfile.id"));
        // The true flag filters out the disabled payer 30, leaving 10.
        assertEquals(1, DclRecordHelper.queryEntityDy("sitbs_welfarepayer", new HashSet<>(Arrays.asList(10L, 30L)), true).size(),
                "the disabled payer is left out");
        assertTrue(DclRecordHelper.isNameRepeated("重复名称"));
        // Items are grouped per record id and kept in the record's order.
        assertEquals(Collections.singletonMap(2001L, Arrays.asList(502L, 501L)),
                DclRecordHelper.getInsuranceItemGroupByTask(DclRecordHelper.queryDclRecordsByQFilter(new QFilter("id", "=", 2001L))));
        DclRecordDTO dto = new DclRecordDTO();
        dto.setCompanyId(10L);
        // Company 10 with record type 1 yields files 701, 702 and 703.
        assertEquals(Arrays.asList(701L, 702L, 703L), DclRecordHelper.getFileBoIds(dto, "1"));

        DclRecordHelper.mutexLockOperateKey(2001L, "updatedclrecord");
        // While updatedclrecord holds the lock, updatedclperson is refused with a message naming
        // both operations.
        assertEquals("申报人员正在执行更新申报记录操作，不能进行更新申报人员操作。",
                DclRecordHelper.getLockInfo(2001L, "D2001", "updatedclperson", true));
        DclRecordHelper.releaseLockOperateKey(2001L, "updatedclrecord");
        // After the release, no message is returned.
        assertNull(DclRecordHelper.getLockInfo(2001L, "D2001", "updatedclperson", true));
        DclRecordHelper.mutexLockOperateKey(2001L, "donothing");
        // With the last argument false, no lock message is returned even though donothing now
        // holds the lock.
        assertNull(DclRecordHelper.getLockInfo(2001L, "D2001", "updatedclrecord", false), "no lock outside network control");

        ListShowParameter exp = DclRecordHelper.showExpForm(Collections.singleton(2001L));
        assertEquals("hcsi_dclfileexp", exp.getBillFormId());
        // The export list sorts by file number ascending.
        assertEquals("sinsurfilev.number asc", exp.getListFilterParameter().getOrderBy());
        FormShowParameter progress = DclRecordHelper.getLoadingDclProgressForm("k", false, 3);
        assertEquals(Boolean.FALSE, progress.getCustomParam("isDclRecordListView"));
        // An empty Optional means no org restriction applies.
        assertFalse(DclRecordHelper.getDclRecordPermOrgs().isPresent(), "every org permitted");
    }
}
