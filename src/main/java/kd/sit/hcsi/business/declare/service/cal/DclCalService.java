/*
 * Creates or refreshes social-insurance declaration records ("hcsi_dclrecord") for the records
 * held by an IDclRecordType. It runs the base validation first. For each record it then takes a
 * lock, saves the record, and splits its eligible insurance file ids into cached batches. It then
 * publishes one message per record and reports progress and errors on the current page. All
 * per-run state (a UUID cache key, the app cache, the batch-id map, counters) lives in instance
 * fields, so one instance serves one run. pushData sets the success count that showCheckError and
 * openProgressForm read afterwards, so the call order inside prepareUpdateDcl must stay as it is.
 */
package kd.sit.hcsi.business.declare.service.cal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.kingscript.util.Tuple;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalFilterHelper;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.declare.dto.DclRecordDTO;
import kd.sit.hcsi.business.declare.helper.DclRecordHelper;
import kd.sit.hcsi.business.declare.service.type.IDclRecordType;
import kd.sit.hcsi.business.declare.service.validator.DclRecordValidator;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;

import org.apache.commons.collections.CollectionUtils;

public class DclCalService implements IDclService {
    protected static final Log log = LogFactory.getLog(DclCalService.class);
    protected IDclRecordType iDclRecordType;
    protected DclRecordValidator dclRecordValidator;
    /**
     * Random key created in prepareUpdateDcl. It names the SITAppCache entry that holds the flags
     * and batch data, and it is passed to the progress writers and the message publisher.
     */
    private String cacheKey;
    private ISITAppCache iSitAppCache;
    /**
     * Maps a record id, as a string, to the batch ids written to the cache for it. A record with
     * no entry gets no message in pushData.
     */
    private Map<String, List<String>> dclRecordBatchIdMap;
    /**
     * Set in pushData. showCheckError derives the failure count from it, and openProgressForm
     * shows the progress form only when it is above zero.
     */
    private int successfulDclRecordNum;
    /**
     * Running sum of file ids across every record that reaches batching in prepareData. It is used
     * as the total for floating progress.
     */
    private int totalFileSize = 0;

    public DclCalService(IDclRecordType iDclRecordType) {
        this.iDclRecordType = iDclRecordType;
        // The validator is built on the same record type, so the DTOs it checks are the ones this
        // service later reads.
        this.dclRecordValidator = new DclRecordValidator(iDclRecordType);
    }

    @Override
    public boolean updateDclRecord() {
        // Base checks run before the confirmation question is answered. The result is true only
        // when the record list is being updated and a record already exists.
        this.checkDataForBase();
        return this.needConfirm();
    }

    @Override
    public boolean needConfirm() {
        if (this.iDclRecordType.isUpdateDclRecordList()) {
            return this.iDclRecordType.isDclRecordExists();
        } else {
            return false;
        }
    }

    @Override
    public void checkDataForBase() {
        this.dclRecordValidator.checkPeriodValid();
        this.dclRecordValidator.checkCompanyValid();
        this.dclRecordValidator.checkCurrDclRuleValid();
        this.dclRecordValidator.checkPeriodAndCompanyValid();
        this.dclRecordValidator.checkStdRefCompanyValid();
        this.dclRecordValidator.checkDclRecordAuthorizedAndExisted();
    }

    @Override
    public void prepareUpdateDcl() {
        // Each call gets a fresh key, so batch data and flags from separate runs live under
        // separate cache entries.
        this.cacheKey = UUID.randomUUID().toString();
        this.iSitAppCache = SITAppCache.get(this.cacheKey);
        this.iSitAppCache.put("isUpdateDclPersonList", this.iDclRecordType.isUpdateDclPersonList());
        this.dclRecordBatchIdMap = new HashMap<>(this.iDclRecordType.getDclRecordDTOS().size());

        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            // Records already invalid after the base checks are never locked, saved or batched.
            if (!dclRecordDTO.getErrMsg().isInvalid()) {
                this.prepareData(dclRecordDTO);
            }
        }

        // pushData must run first because it sets successfulDclRecordNum, which the two display
        // steps after it depend on.
        this.pushData();
        this.showCheckError();
        this.openProgressForm();
    }

    protected void prepareData(DclRecordDTO dclRecordDTO) {
        // The lock check can mark the DTO invalid, which is why the error state is tested again
        // right after it.
        this.dclRecordValidator.checkDclRecordLockedAndLockIt(dclRecordDTO);
        if (!dclRecordDTO.getErrMsg().isInvalid()) {
            List<Long> fileBoIds = this.getFileBoIds(dclRecordDTO);
            // File emptiness is recorded before the add/update branch, because the add path uses
            // it to decide whether to batch.
            dclRecordDTO.setFileEmpty(fileBoIds.isEmpty());
            if (dclRecordDTO.getUpdate()) {
                // When the type does not allow updating existing records, nothing is saved or
                // batched. isValid also treats such a DTO as failed, so pushData releases its
                // lock.
                if (!this.iDclRecordType.isAddAndUpdateDclRecord()) {
                    return;
                }

                this.updateDclRecordData(dclRecordDTO);
                if (dclRecordDTO.getErrMsg().isInvalid()) {
                    return;
                }
            } else {
                // A new record is saved even when it has no files. It is then neither locked by
                // operate key nor batched, though it still counts as successful in pushData.
                this.addDclRecordData(dclRecordDTO);
                if (dclRecordDTO.isFileEmpty() || dclRecordDTO.getErrMsg().isInvalid()) {
                    return;
                }

                // The operate-key lock for a new record is taken only after it saved without error
                // and has files to process.
                DclRecordHelper.mutexLockOperateKey(dclRecordDTO.getDclRecordId(),
                    dclRecordDTO.getOpKey());
            }

            // For example, two records with 120 and 80 eligible files give a total of 200 for the
            // progress display.
            this.totalFileSize += fileBoIds.size();
            // Batches are written to the run's cache, and their ids are kept under the record id
            // so that pushData can publish them.
            List<String> batchIds = DclRecordHelper.splitDataAndWriteCache(this.iSitAppCache,
                dclRecordDTO, fileBoIds);
            this.dclRecordBatchIdMap.put(String.valueOf(dclRecordDTO.getDclRecordId()), batchIds);
        }
        // This is logged for every record, including ones that stopped early.
        log.info("DclCalService.prepareData, end to prepare data, current total file size is {}",
            this.totalFileSize);
    }

    private List<Long> getFileBoIds(DclRecordDTO dclRecordDTO) {
        String recordType = this.iDclRecordType.getRecordType();
        // Candidate files for this record type are narrowed in two steps. For example, from ids
        // 1–4, with 2 already holding status "A" in this record and base data found only for 1 and
        // 4, the result is [1, 4].
        List<Long> fileBoIds = DclRecordHelper.getFileBoIds(dclRecordDTO, recordType);
        // 排除已申报人员
        Set<Long> hasBeenDeclaredFileBoIds = this.getAuthorDclRecordFile(dclRecordDTO, "A");
        // Files already declared with status "A" in this record are removed before the standard
        // check.
        fileBoIds.removeAll(hasBeenDeclaredFileBoIds);
        // 使用标准校验档案
        final Set<Long> sinSurBaseFileBoIds = this.getSinSurBaseFile(fileBoIds);
        // The result is built from a map's key set, so duplicates collapse and the order follows
        // that map rather than the input list.
        return new ArrayList<>(sinSurBaseFileBoIds);
    }

    private Set<Long> getSinSurBaseFile(List<Long> fileBoIds) {
        final Map<Long, List<DynamicObject>> result =
            SinSurFileStdImportServiceHelper.querySinSurFileBasesBySinSurFileIds(fileBoIds);
        // Only file ids for which the import helper returns a key survive. Ids with no base data
        // are dropped.
        return result.keySet();
    }

    private Set<Long> getAuthorDclRecordFile(DclRecordDTO dclRecordDTO, String dclStatus) {
        // Selects the declaration persons of this one record with the given status and returns
        // their distinct insurance file ids.
        QFilter filter = new QFilter("dclrecord.id", "=", dclRecordDTO.getDclRecordId());
        filter.and("dclstatus", "=", dclStatus);
        List<DynamicObject> dclPersonDys =
            DclRecordHelper.queryDclPersonsByQFilter("sinsurfile.id", filter, "sinsurfile.id desc");
        return dclPersonDys.stream().map(personDy -> personDy.getLong("sinsurfile.id"))
            .collect(Collectors.toSet());
    }

    @Override
    public void pushData() {
        // Success here also excludes update DTOs when the type does not allow adding and updating.
        List<DclRecordDTO> successfulDclRecordDTOs =
            this.iDclRecordType.getDclRecordDTOS().stream().filter(this::isValid)
                .collect(Collectors.toList());
        this.successfulDclRecordNum = successfulDclRecordDTOs.size();
        // Locks of failed records are released before the early return, so they are freed even
        // when no record succeeded.
        this.releaseLockOfErrorDclRecord();
        if (this.successfulDclRecordNum == 0) {
            return;
        }

        // Floating progress is written only when a page id exists. It carries both the record
        // count and the total file count.
        if (this.iDclRecordType.getPageId() != null) {
            DclRecordHelper.writeFloatingProgress(this.iDclRecordType.getPageId(), this.cacheKey, this.successfulDclRecordNum, this.totalFileSize,
                this.iDclRecordType.isUpdateDclRecordList());
        }

        for(DclRecordDTO dclRecordDTO : successfulDclRecordDTOs) {
            List<String> batchIds = this.dclRecordBatchIdMap.get(String.valueOf(dclRecordDTO.getDclRecordId()));
            // A successful record without batches, such as a new record with no files, publishes
            // nothing.
            if (batchIds != null && batchIds.size() > 0) {
                DclRecordHelper.publishMsgByPublisher(this.cacheKey, batchIds, dclRecordDTO.getDclRecordId());
            }
        }
    }

    @Override
    public void openProgressForm() {
        // The progress form and refresh apply only to the record-list and person-list flows.
        if (this.iDclRecordType.isUpdateDclRecordList() || this.iDclRecordType.isUpdateDclPersonList()) {
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.iDclRecordType.getPageId());
            if (currView != null) {
                // In the person-list flow, the first DTO's record id is cached for the progress
                // form to read through the run's cache key.
                if (this.iDclRecordType.isUpdateDclPersonList() && this.iDclRecordType.getDclRecordDTOS().size() > 0) {
                    this.iSitAppCache.put("dclRecordId", this.iDclRecordType.getDclRecordDTOS().get(0).getDclRecordId());
                }

                // The progress form opens only when something succeeded, but the view is refreshed
                // either way.
                if (this.successfulDclRecordNum > 0) {
                    FormShowParameter formShowParameter = DclRecordHelper.getLoadingDclProgressForm(this.cacheKey, this.iDclRecordType.isUpdateDclRecordList(), this.successfulDclRecordNum);
                    currView.showForm(formShowParameter);
                }

                currView.invokeOperation("refresh");
            }
        }

    }

    private void showCheckError() {
        // For example, 5 records with 3 successful give 2 failures. Update DTOs skipped by isValid
        // count as failures too.
        int failedNum = this.iDclRecordType.getDclRecordDTOS().size() - this.successfulDclRecordNum;
        if ((this.iDclRecordType.isUpdateDclRecordList() || this.iDclRecordType.isUpdateDclPersonList()) && failedNum > 0) {
            IFormView currView = SocialInsuranceCalFilterHelper.getCurrView(this.iDclRecordType.getPageId());
            if (currView != null) {
                // Insertion order is kept, and identical messages from several records appear only
                // once.
                Set<String> errMsgs = new LinkedHashSet<>(failedNum);
                String opName = null;
                Set<Object> totalCompanyIds = new HashSet<>(this.iDclRecordType.getDclRecordDTOS().size());
                Set<Object> invalidCompanyIds = new HashSet<>(this.iDclRecordType.getDclRecordDTOS().size());
                // Keyed by the record's company id. It counts the records with a non-null
                // company and collects their record-level messages.
                Map<Long, Tuple<Integer, List<String>>> companyIdAndLockedInfoMap = new LinkedHashMap<>();
                for(DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
                    totalCompanyIds.add(dclRecordDTO.getCompanyId());
                    Tuple<Integer, List<String>> lockedCompanies = null;
                    if (dclRecordDTO.getCompanyId() != null) {
                        // Each record with a company increments the count for its company,
                        // whether it failed or not.
                        lockedCompanies = companyIdAndLockedInfoMap.computeIfAbsent(dclRecordDTO.getCompanyId(), key -> {
                            return new Tuple<>(0, new ArrayList<>(10));
                        });
                        int count = lockedCompanies.getKey();
                        count++;
                        lockedCompanies.setKey(count);
                    }

                    if (dclRecordDTO.getErrMsg().isInvalid()) {
                        invalidCompanyIds.add(dclRecordDTO.getCompanyId());
                        // The operation name shown in the summary comes from the first invalid
                        // record's op key.
                        if (opName == null) {
                            opName = MutexServiceHelper.getOperateName("hcsi_dclrecord", dclRecordDTO.getOpKey());
                        }

                        DclRecordDTO.ErrMsg errMsg = dclRecordDTO.getErrMsg();
                        // Every message kind is added. Null or empty ones are stripped after the
                        // loop.
                        errMsgs.add(errMsg.getPeriodMsg());
                        errMsgs.add(errMsg.getCompanyMsg());
                        errMsgs.add(errMsg.getDclRuleMsg());
                        errMsgs.add(errMsg.getDclRecordAuthorizedMsg());
                        errMsgs.add(errMsg.getDclRecordMsg());
                        errMsgs.add(errMsg.getStandardMsg());
                        errMsgs.add(errMsg.getMutexLockMsg());
                        errMsgs.add(errMsg.getCodeRuleMsg());
                        errMsgs.add(errMsg.getNameRepeatedMsg());
                        errMsgs.add(errMsg.getGenerateDclRecordMsg());
                        errMsgs.add(errMsg.getDclPersonRuleVIdInvalidMsg());
                        errMsgs.add(errMsg.getExistOtherDclRuleForSamePeriodAndCompanyMsg());
                        // Record-level messages are also remembered per company for the
                        // partial-failure rule below.
                        if (HRStringUtils.isNotEmpty(errMsg.getDclRecordMsg()) && lockedCompanies != null) {
                            lockedCompanies.getValue().add(errMsg.getDclRecordMsg());
                        }
                    }
                }

                for (Tuple<Integer, List<String>> lockedCompanies : companyIdAndLockedInfoMap.values()) {
                    int totalSize = lockedCompanies.getKey();
                    int lockedSize = lockedCompanies.getValue().size();
                    // If only some of a company's records failed with a record message, the first
                    // such message is removed from the summary. For example, 1 of 3 records gives
                    // a size of 1, which is below 3, so it is removed. With 3 of 3, the message
                    // stays.
                    if (lockedSize > 0 && lockedSize < totalSize) {
                        errMsgs.remove(lockedCompanies.getValue().get(0));
                    }
                }

                errMsgs.removeIf(HRStringUtils::isEmpty);
                if (!errMsgs.isEmpty()) {
                    // The person-list flow shows each message as a tip. The other flows show one
                    // result form titled with the company totals, for example 4 companies with 1
                    // invalid.
                    if (this.iDclRecordType.isUpdateDclPersonList()) {
                        errMsgs.forEach(currView::showTipNotification);
                    } else {
                        String title = HCSIErrInfoEnum.DCL_RECORD_COMPANY_SUM_ERROR.getErrInfo(totalCompanyIds.size(), invalidCompanyIds.size());
                        currView.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, title, new ArrayList<>(errMsgs)));
                    }
                }
            }
        }

    }

    private void addDclRecordData(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = this.createDclRecordDy(dclRecordDTO);
        if (!dclRecordDTO.getErrMsg().isInvalid()) {
            // Insurance standards are set here rather than in createDclRecordDy, only once the DTO
            // is still valid.
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "mulsinsurstd", dclRecordDTO.getStandardVIds());
            // The permission check and save share one transaction handle. On an exception it is
            // marked for rollback, and the add-failure text is stored as the DTO's generate
            // message.
            TXHandle txHandle = TX.required();
            try {
                // 生成申报记录的权限校验
                if (!this.genDclRecordPermissionValidate(false, dclRecordDTO, dclRecordDy)) {
                    HRBaseServiceHelper.create("hcsi_dclrecord").saveOne(dclRecordDy);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error("AbsDclService.addDclRecordData error: ", ex);
                dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(HCSIErrInfoEnum.DCL_RECORD_ADD_ERROR.getErrInfo());
            } finally {
                // The handle is always closed in finally, whether the save succeeded or was rolled
                // back.
                if (txHandle != null) {
                    txHandle.close();
                }

            }

        }
    }

    private void updateDclRecordData(DclRecordDTO dclRecordDTO) {
        DynamicObject dclRecordDy = this.updateDclRecordDy(dclRecordDTO);
        TXHandle txHandle = TX.required();
        boolean saveSuccess = true;

        try {
            // Only the record-list flow checks permission before updating. Other flows always
            // delete and update.
            if (!this.iDclRecordType.isUpdateDclRecordList() || !this.genDclRecordPermissionValidate(true, dclRecordDTO, dclRecordDy)) {
                // File-exception rows for this record are deleted in the same transaction as the
                // update, so a rollback keeps both unchanged.
                HRBaseServiceHelper.create("hcsi_dclfileexp").deleteByFilter((new QFilter("dclrecord", "=", dclRecordDTO.getDclRecordId())).toArray());
                HRBaseServiceHelper.create("hcsi_dclrecord").updateOne(dclRecordDy);
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            log.error("AbsDclService.addDclRecordData error: ", ex);
            saveSuccess = false;
        } finally {
            txHandle.close();
        }

        if (!saveSuccess) {
            // The failure text depends on whether the person list or the record list is being
            // updated.
            String errMsg = this.iDclRecordType.isUpdateDclPersonList() ? HCSIErrInfoEnum.DCL_PERSON_UPDATE_ERROR.getErrInfo() : HCSIErrInfoEnum.DCL_RECORD_UPDATE_ERROR.getErrInfo();
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(errMsg);
        }

    }

    private DynamicObject createDclRecordDy(DclRecordDTO dclRecordDTO) {
        DynamicObjectType dclRecordType = EntityMetadataCache.getDataEntityType("hcsi_dclrecord");
        DynamicObject dclRecordDy = (DynamicObject) dclRecordType.createInstance();
        // The period is set before the code rule is asked for a number from this object.
        dclRecordDy.set("period", dclRecordDTO.getCurrPeriodDy());

        try {
            String number = CodeRuleHelper.getNumber(dclRecordDy, null);
            dclRecordDy.set("number", number);
            dclRecordDTO.setDclRecordDy(dclRecordDy);
        } catch (Exception exception) {
            log.error("AbsDclService.addDclRecordData", exception);
            // A code-rule failure it can describe is stored as the DTO's mutex-lock message. Any
            // other exception is rethrown.
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo == null) {
                throw exception;
            }

            dclRecordDTO.getErrMsg().setMutexLockMsg(codeRuleInfo);
        }

        // When the name repeats, no object is returned.
        if (this.dclRecordValidator.checkNameRepeated(dclRecordDTO)) {
            return null;
        } else {
            // The id comes from the DTO, so the operate-key lock and the batch map key match the
            // saved record.
            dclRecordDy.set("id", dclRecordDTO.getDclRecordId());
            dclRecordDy.set("name", dclRecordDTO.getDclRecordName());
            dclRecordDy.set("insuredcompany", dclRecordDTO.getCompanyDy());
            dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleDy());
            dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVDy());
            dclRecordDy.set("dclbusinessname", dclRecordDTO.getDclBizName());
            dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
            // The flag is stored as "1" or "0" and drives whether insurance types are written
            // below.
            dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
            long currUserId = RequestContext.get().getCurrUserId();
            dclRecordDy.set("creator", currUserId);
            Date date = new Date();
            dclRecordDy.set("createtime", date);
            dclRecordDy.set("modifier", currUserId);
            dclRecordDy.set("modifytime", date);
            if (dclRecordDTO.isHasInsurType()) {
                SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
            }

            // New records start with status "E", lock status "0" and file-exception flag "0". The
            // update path resets the same three fields.
            dclRecordDy.set("dclstatus", "E");
            dclRecordDy.set("lockstatus", "0");
            dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVDy());
            dclRecordDy.set("fileexp", "0");
            return dclRecordDy;
        }
    }

    private DynamicObject updateDclRecordDy(DclRecordDTO dclRecordDTO) {
        // Modifies the DTO's loaded object in place and keeps its name, number and creator. The
        // name is copied back to the DTO for later messages.
        DynamicObject dclRecordDy = dclRecordDTO.getDclRecordDy();
        dclRecordDy.set("sinsurdclrule", dclRecordDTO.getDclRecordRuleDy());
        dclRecordDy.set("sinsurdclrulev", dclRecordDTO.getDclRecordRuleVDy());
        dclRecordDy.set("modifytype", dclRecordDTO.getModifyType());
        dclRecordDy.set("haswelfaretype", dclRecordDTO.isHasInsurType() ? "1" : "0");
        if (dclRecordDTO.isHasInsurType()) {
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", dclRecordDTO.getInsurTypes());
        } else {
            // When insurance types no longer apply, the multi-value field is cleared instead of
            // being left with old values.
            SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "insurtypemul", Collections.emptyList());
        }

        SITBaseDataHelper.setMulBaseDataFieldValue(dclRecordDy, "mulsinsurstd", dclRecordDTO.getStandardVIds());
        // Status, lock and file-exception flag return to their start values, so a refreshed record
        // is handled like a new one.
        dclRecordDy.set("dclstatus", "E");
        dclRecordDy.set("lockstatus", "0");
        dclRecordDy.set("dcldisplayscmv", dclRecordDTO.getDclDisplayScmVDy());
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        dclRecordDy.set("modifier", currUserId);
        dclRecordDy.set("modifytime", date);
        dclRecordDy.set("fileexp", "0");
        dclRecordDTO.setDclRecordName(dclRecordDy.getString("name"));
        return dclRecordDy;
    }

    private void releaseLockOfErrorDclRecord() {
        for (DclRecordDTO dclRecordDTO : this.iDclRecordType.getDclRecordDTOS()) {
            // Uses the same rule as pushData, so exactly the records left out of publishing lose
            // their operate-key lock.
            if (!this.isValid(dclRecordDTO)) {
                DclRecordHelper.releaseLockOperateKey(dclRecordDTO.getDclRecordId(), dclRecordDTO.getOpKey());
            }
        }

    }

    private boolean isValid(DclRecordDTO dclRecordDTO) {
        boolean isValid = !dclRecordDTO.getErrMsg().isInvalid();
        // A valid update DTO counts as successful only when the type allows adding and updating.
        if (isValid && dclRecordDTO.getUpdate()) {
            isValid = this.iDclRecordType.isAddAndUpdateDclRecord();
        }

        return isValid;
    }

    // 生成申报记录权限校验
    private boolean genDclRecordPermissionValidate(boolean isUpdate, DclRecordDTO dclRecordDTO, DynamicObject dclRecordDy) {
        // Runs the "donothing_gendcrecord" operation on the unsaved object with "ignoreValidation"
        // set, and collects its error and validation messages. Any message means the check fails,
        // and true is returned.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        OperationResult operationResult = OperationServiceHelper.executeOperate("donothing_gendcrecord",
            "hcsi_dclrecord", new DynamicObject[]{dclRecordDy}, option);
        List<String> messages = operationResult.getAllErrorOrValidateInfo().stream()
            .map(IOperateInfo::getMessage).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(messages)) {
            // Messages are joined with no separator and then wrapped in a permission text.
            String errMsg = String.join("", messages);
            // An update names the record. An add names the insured company and the business name.
            if (isUpdate) {
                errMsg = HCSIErrInfoEnum.DCL_RECORD_HAS_NO_UPDATE_DCL_RECORD_PREM.getInfo(dclRecordDy.getString("name"), errMsg);
            } else {
                errMsg = HCSIErrInfoEnum.DCL_RECORD_HAS_NO_ADD_DCL_RECORD_PREM.getInfo(dclRecordDy.getString("insuredcompany.name")
                    , dclRecordDy.getString("dclbusinessname"), errMsg);
            }
            dclRecordDTO.getErrMsg().setGenerateDclRecordMsg(errMsg);
            return true;
        }
        return false;
    }
}
