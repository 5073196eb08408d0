/*
 * Turns a batch of social-insurance file and standard pairs into records to write, then writes
 * them in two phases. parseDynamicObject sends each entry down a save path (status A, or no stored
 * history) or an audit path (status C with stored history). It collects the built records in the
 * instance list fields. doInvokeOp then drains those lists inside one transaction in a fixed
 * order, so parseDynamicObject must run first and each instance serves one batch. Between the two
 * phases, validateCurrentParamsInsuredFile removes draft files that insure the same welfare type
 * twice within the batch.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * Every list field is filled while parsing and read back by validateCurrentParamsInsuredFile and
 * doInvokeOp. None of them is reset at the start of a batch, so a second call to
 * parseDynamicObject on the same instance adds to what is already there.
 */
public class SinSurFileStdAndBaseServiceImpl extends SinSurFileStdAndBaseAbstract {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseServiceImpl.class);
    /**
     * Position of the new start date against the start date of the stored standard version that
     * getSourceVersion returns. dealAuditSinSurBase picks one of these, and both its switch and
     * getBsled branch on the same string.
     */
    private static final String BEFORE = "before";
    private static final String AFTER = "after";
    private static final String SAME = "same";
    /**
     * 新增并保存的参保档案
     */
    private List<DynamicObject> saveSinSurFileStds = Lists.newArrayListWithCapacity(10);

    /**
     * 更新的当前版本参保档案
     */
    private List<DynamicObject> updateSinSurFileStds = Lists.newArrayListWithCapacity(10);
    /**
     * 保存的业务参保档案
     */
    private List<DynamicObject> saveSinSurBases = Lists.newArrayListWithCapacity(10);
    /**
     * 走起止变更历史逻辑的参保档案
     */
    private List<DynamicObject> hisChangeSinSurFileStds = Lists.newArrayListWithCapacity(10);
    /**
     * 走起止变更历史逻辑的业务参保档案
     */
    private List<DynamicObject> hisChangeSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * 保存并审核的业务参保档案
     */
    private List<DynamicObject> saveAndAuditSinSurBases = Lists.newArrayListWithCapacity(10);

    /**
     * 保存并审核的参保档案
     */
    private List<DynamicObject> saveAndAuditSinSurFileStds = Lists.newArrayListWithCapacity(10);

    /**
     *  社保标准-参保档案，N个参保档案
     */
    private Map<Long, List<SinSurFileBase>> sinSurStdSinSurFileMap;

    /**
     * 社保标准主键-社保标准
     */
    private Map<Object, DynamicObject> sinSurStdMap;
    /**
     * 待判断的人员身份信息-社保档案-社保业务参保档案集合
     */
    private Map<Long, Map<String,List<DynamicObject>>> personIndexSinSurBases;

    /**
     * 允许跨地区缴纳的险种
     */
    protected Set<Long> insurTypeIdsAllowedPayInMultipleArea;

    /**
     * 解析前段传入的动态对象，生成标准对象，进行业务解析，同时生成成功规则执行对象集合
     * @param sinSurFileBases - 标准对象集合
     */
    @Override
    protected void parseDynamicObject(List<SinSurFileBase> sinSurFileBases) {
        long startTime = System.currentTimeMillis();
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        // The first pass only gathers files and standards into the inherited collections. That way
        // the welfare-type configuration below is loaded once for the whole batch, not once per
        // entry.
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            sinSurFiles.add(sinSurFile);
            sinSurStds.add(sinSurFileBase.getSinSurStd());
        }
        // Welfare types come from the collected standards. The attribute settings and insurance
        // items below are keyed by these ids, and every later lookup in
        // welfareTypeInsuranceTypeAttrMap depends on them.
        Set<Long> welfareTypeIds = getSinSurStdWelfareTypeId(sinSurStds);
        // 获取社保福利类型下的属性参数的配置
        this.welfareTypeInsuranceTypeAttrMap =
            SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());
        this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        this.welfareTypes = queryWelfareTypesByIds(welfareTypeIds);
        // Entries are grouped by standard id, and one standard may carry several batch entries.
        // Together with sinSurStdMap this grouping feeds the person-index query on the next lines.
        this.sinSurStdSinSurFileMap = sinSurFileBases.stream().collect(Collectors.groupingBy(SinSurFileBase::getSinSurStdId));
        // Collectors.toMap throws IllegalStateException when two standards share a primary key.
        // sinSurStds must therefore hold each standard only once.
        this.sinSurStdMap = sinSurStds.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        // Holds the records already stored for each person index. validateWelfareTypeInsuredFile
        // reads it in both paths, and validateCurrentParamsInsuredFile later clears it and refills
        // it from the batch itself.
        this.personIndexSinSurBases = queryPersonIndexSinSurBases(sinSurStdSinSurFileMap, sinSurStdMap);
        // Welfare types in this set skip the duplicate-insured check in
        // validateCurrentParamsInsuredFile.
        this.insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();
        // 保存时，转换业务参保档案的数值
        SinSurFileBaseReplaceNumValueEvent saveSinSurFileBaseReplaceNumValueEvent =
            generateSinSurFileBaseChangeValueEvent(sinSurFileBases, "A");
        // The helper receives the event, and the converted DTOs are read back from that same event
        // object. Only files whose status is A are in this event, because
        // generateSinSurFileBaseChangeValueEvent filters on the status it is given.
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(saveSinSurFileBaseReplaceNumValueEvent);
        List<SinSurFileBaseDto> saveSinSurFileBaseDtos = saveSinSurFileBaseReplaceNumValueEvent.getSinSurFileBaseDtos();
        // Keyed by file id, so each file may have only one DTO in the event. A second DTO with the
        // same id would make toMap throw.
        Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId = saveSinSurFileBaseDtos.stream().collect(Collectors
            .toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        // 保存并审核时，转换业务参保档案的数值
        SinSurFileBaseReplaceNumValueEvent auditSinSurFileBaseReplaceNumValueEvent =
            generateSinSurFileBaseChangeValueEvent(sinSurFileBases, "C");
        // The same conversion runs again for files with status C, under the operation type
        // saveafteraudit. Status-A files therefore never show up in this map.
        SinSurFileStdServiceHelper.replaceSinSurBaseNumValue(auditSinSurFileBaseReplaceNumValueEvent);
        List<SinSurFileBaseDto> auditSinSurFileBaseDtos = auditSinSurFileBaseReplaceNumValueEvent.getSinSurFileBaseDtos();
        // These converted values are used by the audit path and by the save path for every status
        // other than A.
        Map<Long, SinSurFileBaseDto> auditSinSurFileBaseDtoByFileId = auditSinSurFileBaseDtos.stream().collect(Collectors
            .toMap(SinSurFileBaseDto::getSinSurFileId, o -> o));
        // Second pass: the route depends on status and on whether both history maps hold a
        // non-current list under the false key. An entry that is skipped, or that fails
        // validation, is never added to successSinSurFileBases.
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            String sinSurFileStatus = sinSurFile.getString("status");
            String sinSurFileNumber = sinSurFile.getString("number");
            Map<Boolean, List<DynamicObject>> sinSurFileStdMap =
                this.sinSurFileBaseParamService.getSinSurFileStds().get(sinSurFileNumber);
            Map<Boolean, List<DynamicObject>> sinSurFileBaseMap =
                this.sinSurFileBaseParamService.getSinSurFileBases().get(sinSurFileNumber);
            // 非暂存且存在历史参保档案和历史业务参保档案
            if (!HRStringUtils.equals("A", sinSurFileStatus) &&
                sinSurFileStdMap != null && sinSurFileBaseMap != null &&
                sinSurFileStdMap.get(false) != null && sinSurFileBaseMap.get(false) != null) {
                // 已审核的档案走起止变更历史逻辑
                if (HRStringUtils.equals("C", sinSurFileStatus)) {
                    // Only status C takes the history-change route. A file with stored history
                    // whose status is neither A nor C falls through here, gets no processing and
                    // does not count as a success.
                    dealAuditSinSurBase(successSinSurFileBases, sinSurFileBase, auditSinSurFileBaseDtoByFileId);
                }
            } else {
                // Status A reads the save-converted values and every other status reads the
                // audit-converted ones. A status outside A and C finds no DTO in either map, so
                // its values are left unchanged.
                dealSaveSinSurBase(successSinSurFileBases, sinSurFileBase,
                    HRStringUtils.equals("A", sinSurFileStatus) ?
                        sinSurFileBaseDtoByFileId : auditSinSurFileBaseDtoByFileId);
            }
        }
        // Must run after every entry has been routed. It reads the accumulated draft lists and may
        // shrink both those lists and successSinSurFileBases.
        validateCurrentParamsInsuredFile(successSinSurFileBases);
        // Published only after the in-batch check, so the entries it removed are never reported as
        // succeeded.
        this.successSinSurFileBases = successSinSurFileBases;
        long endTime = System.currentTimeMillis();
        LOGGER.info("parseDynamicObject success cost time :{}", (endTime - startTime));
    }

    @Override
    protected void doInvokeOp() {
        // Every write below uses this one handle, and commit is reached only after the last write
        // returns without an exception.
        TXHandle txHandle = TX.required();
        try {
            // Order matters: new draft versions go first, then updated current versions. Their
            // save results are merged into successSinSurFileBases through dealOperationResult.
            dealOperationResult(this.successSinSurFileBases,saveDynamicObject(saveSinSurFileStds, null));
            dealOperationResult(this.successSinSurFileBases, saveDynamicObject(updateSinSurFileStds, null));
            // The results of the draft base records and of the two save-and-audit writes are not
            // merged into the success list. Only an exception from them affects the outcome.
            saveDynamicObject(saveSinSurBases, null);
            // The second argument C is passed for the save-and-audit lists, while the draft and
            // update lists pass null.
            saveDynamicObject(saveAndAuditSinSurFileStds, "C");
            saveDynamicObject(saveAndAuditSinSurBases, "C");
            // History changes run last, so they see the versions written above in the same
            // transaction. Only the standard-version results reach dealOperationResult.
            dealOperationResult(this.successSinSurFileBases, hisChangeSinSurBase(hisChangeSinSurFileStds));
            hisChangeSinSurBase(hisChangeSinSurBases);
            txHandle.commit();
        } catch (Exception e) {
            // Any failure rolls back every write in the batch, including those that already
            // returned. The exception is then rethrown to the caller.
            LOGGER.error("executeOp error, msg: ", e);
            txHandle.markRollback();
            throw e;
        } finally {
            // Runs on both commit and rollback, so the handle is always closed.
            txHandle.close();
        }
    }

    /**
     * 处理保存并提交
     * @param successSinSurFileBases 成功操作数据
     * @param sinSurFileBase         待处理数据
     * @param auditSinSurFileBaseDtoByFileId 保存并审核时转换后的业务参保档案数据
     */
    private void dealAuditSinSurBase(List<SinSurFileBase> successSinSurFileBases, SinSurFileBase sinSurFileBase,
                                     Map<Long, SinSurFileBaseDto> auditSinSurFileBaseDtoByFileId) {
        // Reached only when the history maps for this file number hold a non-current list. The
        // caller checks that, so the false-key lookups below are not null.
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
        Date bsed = sinSurFileBase.getBsed();
        String sinSurFileNumber = sinSurFile.getString("number");
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap =
            this.sinSurFileBaseParamService.getSinSurFileStds().get(sinSurFileNumber);
        Map<Boolean, List<DynamicObject>> sinSurFileBaseMap =
            this.sinSurFileBaseParamService.getSinSurFileBases().get(sinSurFileNumber);
        List<DynamicObject> sinSurFileBases = sinSurFileBaseMap.get(false);
        List<DynamicObject> sinSurFileStdVersions = sinSurFileStdMap.get(false);
        // Picks the stored standard version that the new start date bsed resolves to. With no
        // match the entry is marked DATA_EXCEPTION and nothing is queued for it.
        DynamicObject dbSinSurFileStdVersion = SinSurFileStdServiceHelper.getSourceVersion(bsed, sinSurFileStdVersions);
        if (dbSinSurFileStdVersion == null) {
            LOGGER.error("档案编码{}：变更时数据丢失", sinSurFileNumber);
            setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.DATA_EXCEPTION, sinSurFileNumber, sinSurFileNumber);
            return;
        }
        String changeType;
        // Example: stored version starts day 15. A new start of day 10 gives BEFORE, day 20 gives
        // AFTER, and day 15 gives SAME. Date.before and Date.after compare down to the
        // millisecond, so a different time of day on the same day does not give SAME.
        if (bsed.before(dbSinSurFileStdVersion.getDate("bsed"))) {
            changeType = BEFORE;
        } else if (bsed.after(dbSinSurFileStdVersion.getDate("bsed"))) {
            changeType = AFTER;
        } else {
            changeType = SAME;
        }
        // An end date supplied with the entry wins. Otherwise getBsled derives it from the change
        // type and the stored version.
        Date sinSurFileStdBsled = sinSurFileBase.getBsled() == null ?
            getBsled(changeType, sinSurStd, dbSinSurFileStdVersion) : sinSurFileBase.getBsled();
        // 1.校验人员身份信息新开始结束时间范围内是否存在生效中参保档案
        String insuredSinSurFileNumber =
            validateWelfareTypeInsuredFile(sinSurFileBase, sinSurFileStdBsled, this.personIndexSinSurBases,insurTypeIdsAllowedPayInMultipleArea);
        // A non-empty number means the person already has an overlapping insured file in the new
        // date range. The entry stops here and is not added to the success list.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        // 2.解析前端传入参数
        parseSinSurFileBaseEntEvent(sinSurFileBase, auditSinSurFileBaseDtoByFileId, sinSurFile);
        // 3.解析参保档案
        sinSurFileBase.setSinSurFileStd(dbSinSurFileStdVersion);
        sinSurFileBase.setBsled(sinSurFileStdBsled);
        DynamicObject sinSurFileStd = generateSinSurFileStdDynamicObject(sinSurFileBase);
        if (sinSurFileStd == null) {
            return;
        }
        // Assumes the current-version list under the true key exists and is not empty, because the
        // caller only checked the non-current list. The base records built below point at this
        // current version, not at the historical one.
        DynamicObject sinSurFileStdCurrent = sinSurFileStdMap.get(true).get(0);
        sinSurFileBase.setSinSurFileStd(sinSurFileStdCurrent);
        // Both branches queue the built standard record and count a success only when building the
        // base records worked. On failure nothing for this entry is queued.
        switch (changeType) {
            case BEFORE:
                // BEFORE needs the stored version's start date so it can close the gap that the
                // earlier start opens. The AFTER and SAME cases below do not use it.
                boolean beforeSucceed = createBeforeBsedSinSurBase(sinSurFileBase, sinSurFileBases, dbSinSurFileStdVersion);
                if (beforeSucceed) {
                    this.hisChangeSinSurFileStds.add(sinSurFileStd);
                    successSinSurFileBases.add(sinSurFileBase);
                }
                break;
            case AFTER:
            case SAME:
                // SAME shares the AFTER logic, since no earlier gap needs to be filled.
                boolean afterSucceed = createAfterBsedSinSurBase(sinSurFileBase, sinSurFileBases);
                if (afterSucceed) {
                    this.hisChangeSinSurFileStds.add(sinSurFileStd);
                    successSinSurFileBases.add(sinSurFileBase);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 晚于参保档案或者程序同一天社保业务档案历史逻辑
     * @param sinSurFileBase 等待操作的数据
     * @param sinSurFileBases 查询到的业务社保档案
     * @return 是否操作成功
     */
    private boolean createAfterBsedSinSurBase(SinSurFileBase sinSurFileBase,
                                              List<DynamicObject> sinSurFileBases) {
        // First builds not-insured records for welfare types the stored data has but the new
        // standard drops. The loop below then appends to the same list.
        List<SinSurBase> hisChangeSinSurBases = createAfterBsedReduceSinSurBase(sinSurFileBase, sinSurFileBases);
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        // Holds bases that have no stored version, which get new primary keys and are saved and
        // audited directly, not sent through the history logic.
        List<SinSurBase> saveAndAuditSinSurBasesTemp = Lists.newArrayListWithCapacity(10);
        // Ids are sized per incoming base and its entries: two base ids per base and two entry ids
        // per entry. Example: three bases of two entries each get 6 base ids and 12 entry ids, as
        // many as the bases' entries plus their copies can need.
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", sinSurBases.size() * 2);
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBases.stream().mapToInt(base -> base.getInsuranceItemEntries().size()).sum() * 2);
        int sinSurBaseIdIndex = 0;
        int sinSurBaseEntIdIndex = 0;
        // Each incoming base is tied to the batch entry's standard, file and current version, and
        // takes the entry's end date before its stored version is looked up.
        for (SinSurBase sinSurBase : sinSurBases) {
            sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
            sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());

            sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            sinSurBase.setBsled(sinSurFileBase.getBsled());

            // Looks up, for this welfare type, the stored base version in force at the base's own
            // start date.
            DynamicObject dbSinSurBaseVersion = SinSurFileStdImportServiceHelper
                .getDBSinSurBaseVersion(sinSurBase.getBsed(), sinSurFileBases, sinSurBase.getWelfareTypeId());
            // No stored version means this welfare type is new on the file, so the base receives a
            // fresh primary key and goes to save-and-audit.
            if (dbSinSurBaseVersion == null) {
                // 设置初始ID的主键
                sinSurBase.setPkValue(sinSurBaseIds[sinSurBaseIdIndex]);
                sinSurBaseIdIndex++;
                // A bounded end date needs a not-insured record after it so the welfare type stays
                // covered up to the default end date. Example: end day 30 gives a record from day
                // 31 to the default end.
                if (sinSurFileBase.getBsled().compareTo(SinSurFileStdServiceHelper.generateBsledDate()) != 0) {
                    SinSurBase hisChangeSinSurBase = new SinSurBase();
                    hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                    hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
                    hisChangeSinSurBase.setSinSurStd(null);
                    hisChangeSinSurBase.setBsed(SITDateTimeUtils.addDay(sinSurFileBase.getBsled(), 1L));
                    hisChangeSinSurBase.setBsled(SinSurFileStdServiceHelper.generateBsledDate());
                    hisChangeSinSurBase.setInsured(false);
                    hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
                    // The trailing record shares the new base's primary key as its boid, which
                    // links it to the base created above.
                    hisChangeSinSurBase.setBoId(sinSurBase.getPkValue());
                    hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum
                        .SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
                    // 重置福利待遇
                    List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
                    // Copies keep each source entry's item and property id but clear its value,
                    // and each copy takes a fresh entry id.
                    for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                        InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                        insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                        insuranceItemEntry.setInsurancePropValue(null);
                        insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                        insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                        sinSurBaseEntIdIndex++;
                        insuranceItemEntries.add(insuranceItemEntry);
                    }
                    hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                    hisChangeSinSurBases.add(hisChangeSinSurBase);
                }
                saveAndAuditSinSurBasesTemp.add(sinSurBase);
            } else {
                // An existing welfare type keeps the stored boid so the change is recorded as a
                // new version of it. Its entries still get fresh entry ids.
                sinSurBase.setBoId(dbSinSurBaseVersion.getLong("boid"));
                for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                    insuranceItemEntrySource.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                    sinSurBaseEntIdIndex++;
                }
                hisChangeSinSurBases.add(sinSurBase);
            }
        }

        // Both conversions must succeed before anything is queued. A null from either one returns
        // false and leaves the instance lists unchanged for this entry.
        List<DynamicObject> hisChangeSinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, hisChangeSinSurBases);
        if (hisChangeSinSurBaseDynamicObjects == null) {
            return false;
        }
        // Here the new-key bases are converted. They are queued separately so doInvokeOp can save
        // and audit them without history handling.
        List<DynamicObject> saveAndAuditSinSurBasesDynamicObjects =
            generateSinSurBaseDynamicObjects(sinSurFileBase, saveAndAuditSinSurBasesTemp);
        if (saveAndAuditSinSurBasesDynamicObjects == null) {
            return false;
        }

        // Only reached after both conversions succeeded, so an entry is always queued whole or not
        // at all.
        this.hisChangeSinSurBases.addAll(hisChangeSinSurBaseDynamicObjects);
        this.saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesDynamicObjects);
        return true;
    }

    /**
     * 晚于参保档案 - 险种减少业务档案逻辑
     * @param sinSurFileBase 新增的业务档案
     * @param sinSurFileBases 数据库中存在的业务档案
     * @return 返回减少的业务档案
     */
    private List<SinSurBase> createAfterBsedReduceSinSurBase(SinSurFileBase sinSurFileBase,
                                                             List<DynamicObject> sinSurFileBases) {
        // Welfare types that the stored base records have and the new standard lacks, as computed
        // by getReduceWelfareTypeIds.
        Set<Long> sinSurStdWelfareTypeIds = getReduceWelfareTypeIds(sinSurFileBase, sinSurFileBases);
        List<SinSurBase> sinSurBases = Lists.newArrayListWithCapacity(10);
        // One entry id per stored entry of the file's base records, so the stored entries of the
        // dropped types, read with a counter shared across all types, always fit in the array.
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurFileBases.stream().mapToInt(base -> base.getDynamicObjectCollection("entryentity").size()).sum());
        int index = 0;
        for (Long welfareTypeId : sinSurStdWelfareTypeIds) {
            DynamicObject dbSinSurBaseVersion = SinSurFileStdImportServiceHelper.getDBSinSurBaseVersion(sinSurFileBase.getBsed(), sinSurFileBases, welfareTypeId);
            // A dropped type with no stored version at the new start date is skipped, since there
            // is no stored version to close.
            if (dbSinSurBaseVersion != null) {
                SinSurBase sinSurBase = new SinSurBase();
                sinSurBase.setBoId(dbSinSurBaseVersion.getLong("boid"));
                sinSurBase.setSinSurFile(dbSinSurBaseVersion.getDynamicObject("sinsurfile"));
                sinSurBase.setSinSurStd(null);
                sinSurBase.setSinSurFileStd(dbSinSurBaseVersion.getDynamicObject("sinsurfilestd"));
                sinSurBase.setWelfareType(dbSinSurBaseVersion.getDynamicObject("welfaretype"));
                // The replacement covers the batch entry's whole new period, is marked not insured
                // and has no standard. File, standard version and welfare type are taken from the
                // stored version.
                sinSurBase.setBsed(sinSurFileBase.getBsed());
                sinSurBase.setBsled(sinSurFileBase.getBsled());
                sinSurBase.setInsured(false);
                sinSurBase.setDescription(SinSurBaseErrorResultEnum.SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE
                    .getErrorMessage().loadKDString());
                List<InsuranceItemEntry> insuranceItemEntries = new ArrayList<InsuranceItemEntry>(10);
                // Entries are rebuilt from the stored version's entryentity rows, keeping item and
                // property id but setting no value.
                for (DynamicObject object: dbSinSurBaseVersion.getDynamicObjectCollection("entryentity")) {
                    InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                    insuranceItemEntry.setInsurancePropId(object.getLong("insuranceprop.id"));
                    insuranceItemEntry.setInsuranceItem(object.getDynamicObject("insuranceitem"));
                    insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[index]);
                    insuranceItemEntries.add(insuranceItemEntry);
                    index++;
                }
                sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                sinSurBases.add(sinSurBase);
            }
        }
        return sinSurBases;
    }


    /**
     * 早于参保档案，起始小于当前的时间
     * @param sinSurFileBase 等待处理的数据
     * @param sinSurFileBases 数据库中存在的数据业务档案
     * @param dbSinSurFileStdVersion 数据库中参保档案版本
     * @return 是否操作成功
     */
    private boolean createBeforeBsedSinSurBase(SinSurFileBase sinSurFileBase,
                                               List<DynamicObject> sinSurFileBases,
                                               DynamicObject dbSinSurFileStdVersion) {
        // The new start date is earlier than the stored standard version. Each base either becomes
        // a new version of a stored one or is created with a fresh key.
        List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
        List<SinSurBase> saveAndAuditSinSurBasesTemp = Lists.newArrayListWithCapacity(10);
        List<SinSurBase> hisChangeSinSurBases = Lists.newArrayListWithCapacity(10);
        // Same sizing as the after-date path: two base ids per incoming base and two entry ids per
        // entry, shared by the bases and their not-insured copies.
        long[] sinSurBaseIds = DB.genLongIds("t_hcsi_sinsurbase", sinSurBases.size() * 2);
        long[] sinSurBaseEntIds = DB.genLongIds("t_hcsi_sinsurbaseent", sinSurBases.stream().mapToInt(base -> base.getInsuranceItemEntries().size()).sum() * 2);
        int sinSurBaseIdIndex = 0;
        int sinSurBaseEntIdIndex = 0;
        // Each base gets the entry's standard, file, standard version and end date before its
        // stored version is looked up.
        for (SinSurBase sinSurBase : sinSurBases) {
            sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
            sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
            sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            sinSurBase.setBsled(sinSurFileBase.getBsled());
            DynamicObject dbSinSurBaseVersion = SinSurFileStdImportServiceHelper
                .getDBSinSurBaseVersion(sinSurBase.getBsed(), sinSurFileBases, sinSurBase.getWelfareTypeId());
            // A stored version at the base's start date means this is a history change on that
            // boid, with fresh entry ids.
            if (dbSinSurBaseVersion != null) {
                sinSurBase.setBoId(dbSinSurBaseVersion.getLong("boid"));
                for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                    insuranceItemEntrySource.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                    sinSurBaseEntIdIndex++;
                }
                hisChangeSinSurBases.add(sinSurBase);
                // A gap record is needed only when the new end date is bounded and does not end
                // the day before the stored version starts. Example: stored base starts day 20 and
                // the new end is day 12, so a not-insured record from day 13 is added.
                if (SinSurFileStdServiceHelper.generateBsledDate().compareTo(sinSurFileBase.getBsled()) != 0 &&
                    sinSurFileBase.getBsled().compareTo(SITDateTimeUtils.addDay(dbSinSurBaseVersion.getDate("bsed"), -1)) != 0) {
                    SinSurBase hisChangeSinSurBase = new SinSurBase();
                    hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                    hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
                    hisChangeSinSurBase.setSinSurStd(null);
                    // The gap record starts the day after the new end date.
                    hisChangeSinSurBase.setBsed(SITDateTimeUtils.addDay(sinSurFileBase.getBsled(), 1L));
                    // A stored version with no standard keeps its own end date. Otherwise the gap
                    // closes the day before that version starts. In the example this gives day 13
                    // to day 19.
                    if (dbSinSurBaseVersion.getDynamicObject("sinsurstd") == null) {
                        hisChangeSinSurBase.setBsled(dbSinSurBaseVersion.getDate("bsled"));
                    } else {
                        hisChangeSinSurBase.setBsled(SITDateTimeUtils.addDay(dbSinSurBaseVersion.getDate("bsed"), -1L));
                    }

                    hisChangeSinSurBase.setInsured(false);
                    hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
                    hisChangeSinSurBase.setBoId(dbSinSurBaseVersion.getLong("boid"));
                    hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum
                        .SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
                    // 重置福利待遇
                    List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
                    for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                        InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                        insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                        insuranceItemEntry.setInsurancePropValue(null);
                        insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                        insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                        sinSurBaseEntIdIndex++;
                        insuranceItemEntries.add(insuranceItemEntry);
                    }
                    hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                    hisChangeSinSurBases.add(hisChangeSinSurBase);
                }
            } else {
                // 设置初始ID
                sinSurBase.setPkValue(sinSurBaseIds[sinSurBaseIdIndex]);
                sinSurBaseIdIndex++;
                saveAndAuditSinSurBasesTemp.add(sinSurBase);
                SinSurBase hisChangeSinSurBase = new SinSurBase();
                hisChangeSinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                hisChangeSinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
                hisChangeSinSurBase.setSinSurStd(null);
                // Example: new period starts day 5 and the stored file version starts day 15. The
                // type is insured from day 5 under the new key and not insured from day 15 to the
                // default end.
                hisChangeSinSurBase.setBsed(dbSinSurFileStdVersion.getDate("bsed"));
                hisChangeSinSurBase.setBsled(SinSurFileStdServiceHelper.generateBsledDate());
                hisChangeSinSurBase.setInsured(false);
                hisChangeSinSurBase.setWelfareType(sinSurBase.getWelfareType());
                // The not-insured record shares the new base's key as its boid, which ties it to
                // the base it follows.
                hisChangeSinSurBase.setBoId(sinSurBase.getPkValue());
                hisChangeSinSurBase.setDescription(SinSurBaseErrorResultEnum
                    .SIN_SUR_STR_NOT_EXISTS_WELFARE_TYPE.getErrorMessage().loadKDString());
                // 重置福利待遇
                List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
                for (InsuranceItemEntry insuranceItemEntrySource : sinSurBase.getInsuranceItemEntries()) {
                    InsuranceItemEntry insuranceItemEntry = sinSurBase.getInsuranceItemEntry();
                    insuranceItemEntry.setInsuranceItem(insuranceItemEntrySource.getInsuranceItem());
                    insuranceItemEntry.setInsurancePropValue(null);
                    insuranceItemEntry.setInsurancePropId(insuranceItemEntrySource.getInsurancePropId());
                    insuranceItemEntry.setEntryBoId(sinSurBaseEntIds[sinSurBaseEntIdIndex]);
                    sinSurBaseEntIdIndex++;
                    insuranceItemEntries.add(insuranceItemEntry);
                }
                hisChangeSinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                hisChangeSinSurBases.add(hisChangeSinSurBase);
            }
        }
        // As in the after-date path, a null from either conversion returns false before anything
        // is added to the instance lists.
        List<DynamicObject> hisChangeSinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, hisChangeSinSurBases);
        if (hisChangeSinSurBaseDynamicObjects == null) {
            return false;
        }
        List<DynamicObject> saveAndAuditSinSurBasesDynamicObjectTemp =
            generateSinSurBaseDynamicObjects(sinSurFileBase, saveAndAuditSinSurBasesTemp);
        if (saveAndAuditSinSurBasesDynamicObjectTemp == null) {
            return false;
        }

        this.hisChangeSinSurBases.addAll(hisChangeSinSurBaseDynamicObjects);
        this.saveAndAuditSinSurBases.addAll(saveAndAuditSinSurBasesDynamicObjectTemp);
        return true;
    }

    /**
     * 处理保存
     * @param successSinSurFileBases 成功操作数据
     * @param sinSurFileBase         待处理数据
     * @param sinSurFileBaseDtoByFileId 转换后的业务参保档案数据
     */
    private void dealSaveSinSurBase(List<SinSurFileBase> successSinSurFileBases, SinSurFileBase sinSurFileBase,
                                    Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId) {
        DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
        // 生成默认的失效日期
        Date bsledDate = SinSurFileStdServiceHelper.generateBsledDate();
        // 1.校验人员身份信息新开始结束时间范围内是否存在生效中参保档案--该处理为当前系统的数据校验
        String insuredSinSurFileNumber = validateWelfareTypeInsuredFile(sinSurFileBase, bsledDate, this.personIndexSinSurBases,insurTypeIdsAllowedPayInMultipleArea);
        // A non-empty number means an overlapping insured file already exists for the person. The
        // entry is dropped without touching any list.
        if (HRStringUtils.isNotEmpty(insuredSinSurFileNumber)) {
            return;
        }
        // Read here and tested only in the branch that creates a new version, where it chooses
        // between the draft lists and the save-and-audit lists.
        String sinSurFileStatus = sinSurFile.getString("status");
        // 2.解析前端传入参数
        parseSinSurFileBaseEntEvent(sinSurFileBase, sinSurFileBaseDtoByFileId, sinSurFile);
        // 3.解析参保档案
        sinSurFileBase.setBsled(bsledDate);
        // The true key holds the current version. Without one, the else branch creates a first
        // version.
        Map<Boolean, List<DynamicObject>> sinSurFileStdMap =
            this.sinSurFileBaseParamService.getSinSurFileStds().get(sinSurFile.getString("number"));
        if (sinSurFileStdMap != null && sinSurFileStdMap.get(true) != null) {
            // 存在有效数据
            List<DynamicObject> sinSurFileStds = sinSurFileStdMap.get(true);
            // Only the first current version is used, and its original standard id is captured
            // before anything changes it.
            DynamicObject sinSurFileStd = sinSurFileStds.get(0);
            long oldSinSurStdId = sinSurFileStd.getLong("sinsurstd.id");
            sinSurFileBase.setSinSurFileStd(sinSurFileStd);
            // This overload returns a boolean. When it returns true the method returns at once,
            // without queueing bases or counting the entry as a success.
            boolean changeSinSurStdFailed = generateSinSurFileStdDynamicObject(sinSurFileBase, sinSurFileStd);
            if (changeSinSurStdFailed) {
                return;
            }
            // Links every base to the file, standard and current version before the bases are
            // either updated or defaulted.
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
                sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            }
            // 开始日期和社保标准均未变化时更新已有业务参保档案
            if (HRDateTimeUtils.format(sinSurFileBase.getBsed(), "yyyy-MM-dd")
                .equals(HRDateTimeUtils.format(sinSurFileStd.getDate("bsed"), "yyyy-MM-dd"))
                && oldSinSurStdId == sinSurFileBase.getSinSurStdId()) {
                // Same start day, compared on the formatted yyyy-MM-dd text so the time of day is
                // ignored, and same standard. Only then are the stored base records updated in
                // place.
                updateDBSinSurBases(this.sinSurFileBaseParamService.getSinSurFileBases(), sinSurFileBase);
            } else {
                // A changed start day or standard rebuilds the bases through
                // createDefaultSinSurBases.
                createDefaultSinSurBases(sinSurFileBase);
            }
            // A null result means conversion failed. The entry is then skipped, and its current
            // version is not queued for update.
            List<DynamicObject> sinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, sinSurFileBase.getSinSurBases());
            if (sinSurBaseDynamicObjects == null) {
                return;
            }
            // The batch entry takes the current version's primary key.
            sinSurFileBase.setPkValue(sinSurFileStd.getPkValue());
            this.saveSinSurBases.addAll(sinSurBaseDynamicObjects);
            // The update route queues bases in saveSinSurBases whatever the file status is, so
            // they are saved without audit.
            this.updateSinSurFileStds.add(sinSurFileStd);
        } else {
            // 创建无效数据或者新增档案数据
            DynamicObject sinSurFileStd = generateSinSurFileStdDynamicObject(sinSurFileBase);
            // A null from generation ends the entry before any base is linked or queued.
            if (sinSurFileStd == null) {
                return;
            }
            // The new version is set before the bases are linked, so each base points to it.
            sinSurFileBase.setSinSurFileStd(sinSurFileStd);
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                sinSurBase.setSinSurFile(sinSurFileBase.getSinSurFile());
                sinSurBase.setSinSurStd(sinSurFileBase.getSinSurStd());
                sinSurBase.setSinSurFileStd(sinSurFileBase.getSinSurFileStd());
            }
            // New versions always go through createDefaultSinSurBases, with no attempt to update
            // stored base records.
            createDefaultSinSurBases(sinSurFileBase);
            List<DynamicObject> sinSurBaseDynamicObjects = generateSinSurBaseDynamicObjects(sinSurFileBase, sinSurFileBase.getSinSurBases());
            if (sinSurBaseDynamicObjects == null) {
                return;
            }
            // Status A goes to the draft lists, which validateCurrentParamsInsuredFile checks. Any
            // other status goes to save-and-audit, which that check does not inspect.
            if (HRStringUtils.equals("A", sinSurFileStatus)) {
                this.saveSinSurBases.addAll(sinSurBaseDynamicObjects);
                this.saveSinSurFileStds.add(sinSurFileStd);
            } else {
                this.saveAndAuditSinSurBases.addAll(sinSurBaseDynamicObjects);
                this.saveAndAuditSinSurFileStds.add(sinSurFileStd);
            }
        }
        // Reached only by entries that passed every step above.
        successSinSurFileBases.add(sinSurFileBase);
    }

    /**
     * 生成转换业务参保档案数值的事件
     * @param sinSurFileBases 原有的参保档案数据
     * @param sinSurFileStatus 参保档案状态
     * @return 转换数值的事件
     */
    private SinSurFileBaseReplaceNumValueEvent generateSinSurFileBaseChangeValueEvent(
        List<SinSurFileBase> sinSurFileBases, String sinSurFileStatus) {
        // Each matching file yields one DTO holding one entry DTO per base, in base order.
        List<SinSurFileBaseDto> sinSurFileBaseDtos = new ArrayList<>(10);
        // Files whose status differs from the one given are left out of the event completely.
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            Long sinSurStdId = sinSurFileBase.getSinSurStdId();
            // 只处理状态与指定状态一致的参保档案
            if (HRStringUtils.equals(sinSurFileStatus, sinSurFile.getString("status"))) {
                List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
                List<SinSurFileBaseEntDto> sinSurFileBaseEntDtos = new ArrayList<>(sinSurBases.size());
                for (SinSurBase sinSurBase : sinSurBases) {
                    // 只收集属性配置为需要转换的福利待遇
                    List<InsuranceItemDto> insuranceItemDtos = new ArrayList<>(10);
                    // The attribute map must hold this welfare type and, below, every property id
                    // of its entries. The Boolean is unboxed directly in the if test.
                    Map<Long, Boolean> insuranceTypeAttrMap =
                        welfareTypeInsuranceTypeAttrMap.get(sinSurBase.getWelfareTypeId());
                    List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
                    for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                        // Only properties marked true are sent for conversion. The rest keep their
                        // value when parseSinSurFileBaseEntEvent writes back, subject to what the
                        // helper returns.
                        if (insuranceTypeAttrMap.get(insuranceItemEntry.getInsurancePropId())) {
                            InsuranceItemDto insuranceItemDto =
                                new InsuranceItemDto(insuranceItemEntry.getInsurancePropId());
                            insuranceItemDto.setInsurancePropValue(insuranceItemEntry.getInsurancePropValue());
                            insuranceItemDtos.add(insuranceItemDto);
                        }
                    }
                    // Carries the welfare type, insured flag, start date and the filtered items,
                    // so the converter sees each base's context.
                    SinSurFileBaseEntDto sinSurFileBaseEntDto = new SinSurFileBaseEntDto(sinSurBase.getWelfareTypeId(),
                        sinSurBase.isInsured(), sinSurBase.getBsed(), insuranceItemDtos);
                    sinSurFileBaseEntDtos.add(sinSurFileBaseEntDto);
                }
                // Uses the file's id as the key that parseDynamicObject later maps these DTOs by.
                SinSurFileBaseDto sinSurFileBaseDto =
                    new SinSurFileBaseDto(sinSurFile.getLong("id"), sinSurStdId, sinSurFileBaseEntDtos);
                sinSurFileBaseDtos.add(sinSurFileBaseDto);
            }
        }
        // 根据sinSurFileStatus 确定操作类型
        String operationType = "";
        // A status other than A or C leaves the operation type empty.
        if (HRStringUtils.equals(sinSurFileStatus, "A")) {
            operationType = "save";
        } else if (HRStringUtils.equals(sinSurFileStatus, "C")) {
            operationType = "saveafteraudit";
        }
        // The source type comes from the shared parameter service, and the helper reads it from
        // the event.
        return new SinSurFileBaseReplaceNumValueEvent(sinSurFileBaseDtos, sinSurFileBaseParamService.getSourceType(), operationType);
    }
    /**
     * 用转换后的值修改档案分录中福利待遇的属性值
     * @param sinSurFileBase 档案
     * @param sinSurFileBaseDtoByFileId 参保档案ID-转换后的业务参保档案数据
     * @param sinSurFile 档案
     */
    private void parseSinSurFileBaseEntEvent(SinSurFileBase sinSurFileBase,
                                             Map<Long, SinSurFileBaseDto> sinSurFileBaseDtoByFileId,
                                             DynamicObject sinSurFile) {
        // A file missing from the map, or one with no entry DTOs, keeps all its entry values
        // unchanged.
        SinSurFileBaseDto changeSinSurFileBaseDto = sinSurFileBaseDtoByFileId.get(sinSurFile.getLong("id"));
        Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntDto = null;
        if (changeSinSurFileBaseDto != null) {
            List<SinSurFileBaseEntDto> changeSinSurFileBaseEntDtos = changeSinSurFileBaseDto.getSinSurFileBaseEntDtos();
            if (CollectionUtils.isNotEmpty(changeSinSurFileBaseEntDtos)) {
                // Keyed by welfare type. Two entry DTOs for the same welfare type in one file
                // would make toMap throw.
                changeSinSurFileBaseEntDto = changeSinSurFileBaseEntDtos
                .stream().collect(Collectors.toMap(SinSurFileBaseEntDto::getWelfareTypeId, o -> o));
            }
        }
        if (changeSinSurFileBaseEntDto != null) {
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            for (SinSurBase sinSurBase : sinSurBases) {
                List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
                for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                    // Each entry's value is overwritten with what the helper returns for this
                    // welfare type, insured flag and property id. The helper also receives the
                    // attribute map, so it can tell converted properties from the rest.
                    insuranceItemEntry.setInsurancePropValue(SinSurFileStdServiceHelper
                        .parseSinSurFileBaseEntEvent(changeSinSurFileBaseEntDto, sinSurBase.getWelfareTypeId(),
                            sinSurBase.isInsured(), insuranceItemEntry.getInsurancePropId(), welfareTypeInsuranceTypeAttrMap));
                }
            }
        }
    }

    /**
     * 保存前校验本批次内同一人员是否存在相同险种重复参保，重复的参保档案不再保存
     * @param sinSurFileBases 成功处理的数据
     */
    private void validateCurrentParamsInsuredFile(List<SinSurFileBase> sinSurFileBases) {
        // Maps the batch's files by primary key. toMap throws if the same file appears twice among
        // the inherited files.
        Map<Object, DynamicObject> sinSurFileMap = this.sinSurFiles.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        // The stored records loaded in parseDynamicObject are no longer needed. From here on the
        // map holds only this batch's draft records, so duplicates are checked within the batch.
        this.personIndexSinSurBases.clear();
        // 1.组装保存的参保档案
        Map<Long, List<DynamicObject>> sinSurFileByPersonIndexId = new HashMap<>();
        // Only draft standard versions are grouped by person index. Save-and-audit and updated
        // versions are not part of this check.
        for (DynamicObject dynamicObject : saveSinSurFileStds) {
            List<DynamicObject> sinSurFilesTemp =
                sinSurFileByPersonIndexId.computeIfAbsent(dynamicObject.getLong("sinsurfile.personindexid"),
                    key -> new ArrayList<>());
            sinSurFilesTemp.add(sinSurFileMap.get(dynamicObject.getLong("sinsurfile.id")));
        }
        // 2.组装待保存的业务档案
        Map<Long, List<DynamicObject>> sinSurBaseMaps = new HashMap<>(saveSinSurBases.size());
        // Groups draft base records by file id. One file may own several base records, one per
        // welfare type.
        for (DynamicObject dynamicObject : saveSinSurBases) {
            List<DynamicObject> sinSurBases =
                sinSurBaseMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }
        // 3.组装待保存的参保档案
        Map<Long, List<DynamicObject>> sinSurFileStdMaps = new HashMap<>(saveSinSurFileStds.size());
        // Draft standard versions grouped by file id so that a rejected file's version can be
        // removed along with its bases.
        for (DynamicObject dynamicObject : saveSinSurFileStds) {
            List<DynamicObject> sinSurFileStds =
                sinSurFileStdMaps.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurFileStds.add(dynamicObject);
        }
        // 根据参数重新组装personIndexSinSurBases
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileByPersonIndexId.entrySet()) {
            // Each person index gets a map holding its files under hcsi_sinsurfile and their bases
            // under hcsi_sinsurbase.
            Long personIndexId = entry.getKey();
            Map<String, List<DynamicObject>> sinSurFilesAndBases = new HashMap<>();
            List<DynamicObject> sinSurFilesTemp = entry.getValue();
            if (sinSurFilesTemp != null) {
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    // Only files marked as current contribute base records. Bases are looked up by
                    // the file's boid in a map keyed by sinsurfile.id.
                    if (dynamicObject.getBoolean("iscurrentversion")) {
                        List<DynamicObject> sinSurBases = sinSurBaseMaps.get(dynamicObject.getLong("boid"));
                        if (sinSurBases == null) {
                            sinSurBases = new ArrayList<>(10);
                        }
                        List<DynamicObject> allSinSurFileSinSurBases =
                            sinSurFilesAndBases.computeIfAbsent("hcsi_sinsurbase", key -> new ArrayList<>());
                        allSinSurFileSinSurBases.addAll(sinSurBases);
                    }
                }
                // Every file for the person is listed, whether current or not.
                sinSurFilesAndBases.put("hcsi_sinsurfile", sinSurFilesTemp);
            }
            this.personIndexSinSurBases.put(personIndexId, sinSurFilesAndBases);
        }

        // An explicit iterator is used so a rejected file's bases can be removed from
        // sinSurBaseMaps while it is being walked.
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurBaseMaps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            // 同一个参保档案对应的可能有多个业务参保档案
            List<DynamicObject> value = next.getValue();
            // Each base is checked against every draft record of the same person over its own
            // start and end dates.
            for (DynamicObject dynamicObject : value) {
                Date bsed = dynamicObject.getDate("bsed");
                Date bsled = dynamicObject.getDate("bsled");
                long insurTypeId = dynamicObject.getLong("welfaretype.id");
                // Welfare types allowed in several areas, and bases not marked insured, are never
                // checked.
                boolean isAllowedPayInMultipleArea = insurTypeIdsAllowedPayInMultipleArea.contains(insurTypeId);
                // 允许跨地区缴纳的险种不做重复参保校验
                if (!isAllowedPayInMultipleArea) {
                    if (dynamicObject.getBoolean("insured")) {
                        // A non-null result is the conflicting record. Its number is put into the
                        // error message recorded for the rejected file.
                        DynamicObject insuredSinSurBase = SinSurFileStdServiceHelper
                            .validateWelfareTypeInsuredFile(bsed,
                                dynamicObject.getDynamicObject("sinsurfile"),
                                this.personIndexSinSurBases, insurTypeId, bsled);
                        // 本批次内存在重复参保时剔除该参保档案并记录错误
                        if (insuredSinSurBase != null) {
                            // Rejection is whole-file: all of its draft bases and its draft
                            // standard version are dropped, and the entry is removed from the
                            // success list with a PARAM_REPEAT_INSURED error.
                            iterator.remove();
                            sinSurFileStdMaps.remove(next.getKey());
                            // Finds the batch entry by file id, removes it from the success list,
                            // records the error, and stops at the first match.
                            Iterator<SinSurFileBase> sinSurFileBaseIterator = sinSurFileBases.iterator();
                            while (sinSurFileBaseIterator.hasNext()) {
                                SinSurFileBase sinSurFileBase = sinSurFileBaseIterator.next();
                                Long sinSurFileId = sinSurFileBase.getSinSurFileId();
                                if (sinSurFileId.equals(next.getKey())) {
                                    sinSurFileBaseIterator.remove();
                                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum
                                            .PARAM_REPEAT_INSURED, sinSurFileBase.getSinSurFileNumber(),
                                        dynamicObject.getString("welfaretype.name"), insuredSinSurBase.getString("number"));
                                    break;
                                }
                            }
                            // Leaves the base loop because this file's list is already gone, then
                            // carries on with the next file.
                            break;
                        }
                    }
                }
            }
        }
        // Both draft lists are rebuilt from the filtered maps, so doInvokeOp only writes what
        // passed. The order of the rebuilt lists follows HashMap iteration.
        this.saveSinSurFileStds.clear();
        this.saveSinSurBases.clear();
        // Standard versions are rebuilt first and base records second. Each list is filled only
        // from its own filtered map.
        for (List<DynamicObject> value : sinSurFileStdMaps.values()) {
            this.saveSinSurFileStds.addAll(value);
        }
        for (List<DynamicObject> value : sinSurBaseMaps.values()) {
            this.saveSinSurBases.addAll(value);
        }
    }

    /**
     * 计算失效时间
     * @param changeType 当前批改开始日期在参保档案历史开始结束区间位置
     * @param sinSurStd 社保标准
     * @param dbDynamicObject 查询到数据库的1个版本，可用于参保档案，可用于失效的参保档案
     */
    private Date getBsled(String changeType, DynamicObject sinSurStd, DynamicObject dbDynamicObject) {
        // The result becomes the end date for the history change whenever the batch entry carries
        // none.
        Date bsled;
        // Only BEFORE can give an end date other than the stored version's own end date.
        switch (changeType) {
            case BEFORE:
                // 同档案的社保标准直接使用结束时间
                if (sinSurStd.getLong("id") == dbDynamicObject.getLong("sinsurstd.id")) {
                    // Same standard: the new period runs up to the stored version's end, which in
                    // effect merges with it.
                    bsled = dbDynamicObject.getDate("bsled");
                } else {
                    // 同档案的社保标准不同时，使用参保档案版本的开始时间-1作为结束时间
                    bsled = SITDateTimeUtils.addDay(dbDynamicObject.getDate("bsed"), -1L);
                }
                // Different standard: the stored version's start minus one day. Example: stored
                // start day 15 gives end day 14, so the two periods do not overlap.
                break;
            case AFTER:
                // AFTER, SAME and any other value all keep the stored version's end date.
                bsled = dbDynamicObject.getDate("bsled");
                break;
            case SAME:
                bsled = dbDynamicObject.getDate("bsled");
                break;
            default:
                bsled = dbDynamicObject.getDate("bsled");
                break;
        }
        return bsled;
    }
}
