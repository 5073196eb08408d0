/*
 * Audits or unaudits the given calculation persons of social insurance tasks. The persons are
 * handled in batches; each batch goes through SocialInsuranceCalService.addAuditOrUnauditFailListAndSave,
 * so the status rules are the same as for selected persons: audit needs calstatus "0" and sets "2",
 * unaudit needs calstatus "2" and an unpushed person and sets "0". After each batch the progress DTO
 * in the record's app cache is updated; the result lists the failed file numbers per task number.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

/**
 * 社保任务审核/反审核计算人员
 */
public class SocialTaskAuditOrUnauditService {
    private static final Log log = LogFactory.getLog(SocialTaskAuditOrUnauditService.class);
    private static final int BATCH_SIZE = 1000;

    private final List<DynamicObject> calPersons;
    private final String recordId;
    private final String opKey;

    public SocialTaskAuditOrUnauditService(List<DynamicObject> calPersons, String recordId, String opKey) {
        this.calPersons = calPersons;
        this.recordId = recordId;
        this.opKey = opKey;
    }

    /**
     * Handles the persons batch by batch and returns the failed file numbers per task number; an
     * empty map means every person passed. Batches run one after the other on the host's worker.
     */
    public Map<String, List<String>> auditOrUnauditDetailByMultiThread() {
        Map<String, List<String>> failFileNumbers = new HashMap<>(16);
        ISITAppCache appCache = SITAppCache.get(recordId);
        String progressKey = String.format(Locale.ROOT, "SocialTaskAuditProgress_%s", recordId);
        SocialTaskAuditProgressDTO progress = appCache.get(progressKey, SocialTaskAuditProgressDTO.class);
        if (progress == null) {
            progress = new SocialTaskAuditProgressDTO();
            progress.setStatus(1);
            progress.setStartTime(new Date());
            progress.setFileNum(calPersons.size());
            progress.setOpKey(opKey);
        }
        SocialInsuranceCalService calService = new SocialInsuranceCalService();
        for (List<DynamicObject> batch : Lists.partition(calPersons, BATCH_SIZE)) {
            Map<String, List<String>> batchFailFileNumbers = new HashMap<>(16);
            List<Long> successDetailIds = new ArrayList<>(batch.size());
            calService.addAuditOrUnauditFailListAndSave(opKey, batch.toArray(new DynamicObject[0]),
                    new DynamicObjectCollection(), batchFailFileNumbers, successDetailIds);
            int failCount = 0;
            for (Map.Entry<String, List<String>> entry : batchFailFileNumbers.entrySet()) {
                failFileNumbers.computeIfAbsent(entry.getKey(), key -> new ArrayList<>(10)).addAll(entry.getValue());
                failCount += entry.getValue().size();
            }
            progress.setSuccess(progress.getSuccess() + successDetailIds.size());
            progress.setFail(progress.getFail() + failCount);
            appCache.put(progressKey, progress);
        }
        progress.setStatus(2);
        progress.setEndTime(new Date());
        appCache.put(progressKey, progress);
        log.info("SocialTaskAuditOrUnauditService: recordId={}, failed tasks={}", recordId, failFileNumbers.size());
        return failFileNumbers;
    }
}
