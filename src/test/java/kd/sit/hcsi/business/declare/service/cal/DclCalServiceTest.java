/*
 * Runs DclCalService with a record type supplied by the test. updateDclRecord checks each DTO and
 * reports whether a matching record already exists. prepareUpdateDcl then saves new or updated
 * records, caches each record's file ids in batches, publishes a queue message and opens result
 * and progress forms on the caller's page. Each test calls updateDclRecord first, since its checks
 * fill the errors, record ids and standards that the second step uses. The remaining tests cover a
 * failing publish, a locked record, each failed check, and an update that leaves out declared
 * files.
 */
package kd.sit.hcsi.business.declare.service.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.mq.BatchDclRecordPublisher;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.sitbp.common.cache.SITAppCache;
import standin.Host;
import standin.HostState;
import standin.View;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * F1: a declaration-record run from the record list, with the caller's record type; then the checks.
 */
class DclCalServiceTest {

    /** The caller's part: the records of one run from the record list. */
    static class RecordType implements IDclRecordType {
        /**
         * The DTOs of the run, in the caller's order.
         */
        final List<DclRecordDTO> dtos;
        /**
         * Page id of the view that receives the forms; null where no page is shown.
         */
        final String pageId;

        RecordType(String pageId, DclRecordDTO... dtos) {
            this.pageId = pageId;
            this.dtos = Arrays.asList(dtos);
        }

        public List<DclRecordDTO> getDclRecordDTOS() {
            return dtos;
        }

        public boolean isUpdateDclRecordList() {
            return true;
        }

        public boolean isUpdateDclPersonList() {
            return false;
        }

        public boolean isDclRecordExists() {
            // True once any DTO is marked for update, as the existing DTO is after updateDclRecord
            // below.
            return dtos.stream().anyMatch(DclRecordDTO::getUpdate);
        }

        public boolean isAddAndUpdateDclRecord() {
            return true;
        }

        public String getRecordType() {
            // Record type 1 for every DTO.
            return "1";
        }

        public String getPageId() {
            return pageId;
        }
    }

    /**
     * Builds a DTO with one insurance type, 1201, modify type 1 and op key gendclrecord; tests
     * change the period or op key afterwards.
     */
    static DclRecordDTO dto(String name, long periodId, long companyId, long ruleId) {
        DclRecordDTO dto = new DclRecordDTO();
        dto.setDclRecordName(name);
        dto.setCurrPeriodId(periodId);
        dto.setCompanyId(companyId);
        dto.setDclRuleId(ruleId);
        dto.setDclBizName("增员申报");
        dto.setModifyType("1");
        dto.setHasInsurType(true);
        dto.setInsurTypes(Collections.singletonList(1201L));
        dto.setOpKey("gendclrecord");
        return dto;
    }

    @BeforeEach
    void boot() {
        Host.boot("seeds/dcl.json");
    }

    @Test
    void generatesRecordsCachesBatchesAndPublishes() throws Exception {
        View view = new View("hcsi_dclrecord", null);
        DclRecordDTO added = dto("甲公司2024年1月", 100L, 10L, 1901L);
        // Same name as the seeded record 2001; its period is moved to 102 below.
        DclRecordDTO repeated = dto("重复名称", 100L, 20L, 1901L);
        repeated.setCurrPeriodId(102L);
        DclCalService service = new DclCalService(new RecordType(view.getPageId(), added, repeated));
        // Neither DTO matches an existing record, so there is nothing to confirm.
        assertFalse(service.updateDclRecord(), "no record exists yet");
        service.prepareUpdateDcl();

        DynamicObject record = new HRBaseServiceHelper("hcsi_dclrecord").loadDynamicObject(added.getDclRecordId());
        assertEquals("甲公司2024年1月", record.getString("name"));
        assertEquals("HCSI_DCLRECORD-0002", record.getString("number"));
        assertEquals(10L, record.getLong("insuredcompany"));
        // The new record is saved with status E, and rule 1901 is stored as its version 1902.
        assertEquals("E", record.getString("dclstatus"));
        assertEquals(1101L, record.getDynamicObjectCollection("mulsinsurstd").get(0).getLong("fbasedataid_id"));
        assertEquals(1201L, record.getDynamicObjectCollection("insurtypemul").get(0).getLong("fbasedataid_id"));
        assertEquals(1902L, record.getLong("sinsurdclrulev"));
        assertEquals("重复名称：申报记录名称已存在。", repeated.getErrMsg().getNameRepeatedMsg());
        // Two records remain, the seeded 2001 and the added one; the repeated name stopped the
        // other DTO.
        assertEquals(2, new HRBaseServiceHelper("hcsi_dclrecord").count("id", null), "nothing saved for the repeated name");

        // One message for the one saved record; it points at a cache key and a batch id.
        List<Object> messages = HostState.queue(BatchDclRecordPublisher.QUEUE);
        assertEquals(1, messages.size());
        Map<?, ?> message = (Map<?, ?>) messages.get(0);
        assertEquals(added.getDclRecordId(), message.get("dclRecordId"));
        String cacheKey = (String) message.get("cacheKey");
        String batch = SITAppCache.get(cacheKey).get((String) message.get("batchId"), String.class);
        // The batch is a Base64 string of the serialized file ids 701 and 702, and the file count
        // is cached under the record id followed by fileSize.
        assertEquals(Arrays.asList(701L, 702L), SerializationUtils.deSerializeFromBase64(batch));
        assertEquals(Integer.valueOf(2), SITAppCache.get(cacheKey).get(added.getDclRecordId() + "fileSize", Integer.class));
        // The record's mutex lock stays held under the run's op key after publishing.
        assertEquals("gendclrecord", HostState.LOCKS.get("mutex:hcsi_dclrecord:" + added.getDclRecordId()));

        // The error form comes first, then the progress form; the title counts 2 companies with 1
        // failure.
        FormShowParameter errors = view.shownForms.get(0);
        assertEquals("共2个参保单位，其中1个生成申报记录失败。", errors.getCustomParam("title"));
        assertEquals(Collections.singletonList("重复名称：申报记录名称已存在。"), errors.getCustomParam("messages"));
        FormShowParameter progress = view.shownForms.get(1);
        assertEquals("hcsi_dclupdatelist", progress.getFormId());
        assertEquals(1, progress.getCustomParam("successfulDclRecordNum"));
        // The caller's page is refreshed once.
        assertEquals(Collections.singletonList("refresh"), view.invokedOperations);
    }

    @Test
    void aFailedPublishReachesTheCaller() {
        // From here on, every publish to this queue fails.
        HostState.FAILING_QUEUES.add(BatchDclRecordPublisher.QUEUE);
        DclCalService service = new DclCalService(new RecordType(null, dto("甲公司2024年1月", 100L, 10L, 1901L)));
        service.updateDclRecord();
        // The failure surfaces from prepareUpdateDcl as an IllegalStateException instead of being
        // recorded on the DTO.
        assertThrows(IllegalStateException.class, service::prepareUpdateDcl);
    }

    @Test
    void aLockedRecordIsReportedBesideAnotherCompanysRecordOfItsPeriod() {
        HRBaseServiceHelper records = new HRBaseServiceHelper("hcsi_dclrecord");
        DynamicObject record = records.loadDynamicObject(2001L);
        // Locks record 2001, which belongs to company 10 in period 102.
        record.set("lockstatus", "1");
        records.updateOne(record);
        View view = new View("hcsi_dclrecord", null);
        // The first DTO lands on the locked record 2001 and is reported under the record's name;
        // the second, company 20 in the same period, adds no message.
        DclCalService service = new DclCalService(new RecordType(view.getPageId(),
                dto("F", 102L, 10L, 1901L), dto("乙公司2024年2月", 102L, 20L, 1901L)));
        service.updateDclRecord();
        service.prepareUpdateDcl();
        assertEquals(Collections.singletonList("重复名称：申报记录已锁定，不能更新。"), view.shownForms.get(0).getCustomParam("messages"));
    }

    @Test
    void eachFailedCheckMarksItsRecord() {
        // Period 999 is missing, company 30 is disabled and rule 9999 is missing. Rule 1903
        // clashes with 2001's rule for company 10 in period 102, company 20 has no standard at the
        // end of period 100, and F matches 2001.
        DclRecordDTO noPeriod = dto("A", 999L, 10L, 1901L);
        DclRecordDTO disabledCompany = dto("B", 100L, 30L, 1901L);
        DclRecordDTO noRule = dto("C", 100L, 10L, 9999L);
        DclRecordDTO otherRule = dto("D", 102L, 10L, 1903L);
        DclRecordDTO noStandard = dto("E", 100L, 20L, 1901L);
        DclRecordDTO existing = dto("F", 102L, 10L, 1901L);
        DclCalService service = new DclCalService(new RecordType(null, noPeriod, disabledCompany, noRule, otherRule, noStandard, existing));
        // A matched existing record makes the call return true.
        assertTrue(service.updateDclRecord(), "an existing record asks for confirmation");
        assertEquals("A：社保期间不存在、未审核或已禁用。", noPeriod.getErrMsg().getPeriodMsg());
        assertEquals("B：参保单位不存在、未审核或已禁用。", disabledCompany.getErrMsg().getCompanyMsg());
        assertEquals("C：申报规则不存在、未审核或已禁用。", noRule.getErrMsg().getDclRuleMsg());
        assertEquals("D：该期间的参保单位已有其他申报规则的申报记录。", otherRule.getErrMsg().getExistOtherDclRuleForSamePeriodAndCompanyMsg());
        assertEquals("E：参保单位在期间末没有生效的参保标准。", noStandard.getErrMsg().getStandardMsg());
        assertFalse(existing.getErrMsg().isInvalid());
        assertTrue(existing.getUpdate());
        // The match fills the record id and its standard versions into the DTO.
        assertEquals(Long.valueOf(2001L), existing.getDclRecordId());
        assertEquals(Collections.singletonList(1101L), existing.getStandardVIds());
    }

    @Test
    void updatesAnExistingRecordWithoutItsDeclaredFiles() {
        DclRecordDTO existing = dto("F", 102L, 10L, 1901L);
        // The update op key makes the run update record 2001 instead of generating a new one.
        existing.setOpKey("updatedclrecord");
        DclCalService service = new DclCalService(new RecordType(null, existing));
        service.updateDclRecord();
        service.prepareUpdateDcl();
        DynamicObject record = new HRBaseServiceHelper("hcsi_dclrecord").loadDynamicObject(2001L);
        // The DTO takes the stored record name in place of its own.
        assertEquals("重复名称", existing.getDclRecordName(), "the record keeps its name");
        assertEquals("E", record.getString("dclstatus"));
        Map<?, ?> message = (Map<?, ?>) HostState.queue(BatchDclRecordPublisher.QUEUE).get(0);
        assertEquals(Integer.valueOf(1), SITAppCache.get((String) message.get("cacheKey")).get("2001fileSize", Integer.class),
                "file 702 is declared already, 703 has no standard");

        DclRecordDTO locked = dto("F", 102L, 10L, 1901L);
        new DclCalService(new RecordType(null, locked)).updateDclRecord();
        // The run above left 2001 locked under updatedclrecord, so checking a gendclrecord DTO
        // against it yields a mutex message naming the record number D2001.
        new DclCalService(new RecordType(null, locked)).prepareData(locked);
        assertEquals("D2001：申报记录正在执行更新申报记录操作，不能进行生成申报记录操作。", locked.getErrMsg().getMutexLockMsg());
    }
}
