/*
 * Turns request maps into SinSurFileBase entries and narrows them in stages, each stage replacing
 * the inherited successSinSurFileBases list so that only surviving entries go on. paramConvert
 * builds the entries. validateMustInput rejects entries with missing required values. extractParam
 * batch-loads the referenced files, standards and welfare types and attaches them to each entry.
 * validateBusiness then runs the inherited checks and one extra filter chosen by the method
 * string. The calls must run in that order: extractParam reads the list that validateMustInput
 * sets, and the business checks read the records that extractParam attaches.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * The method string given at construction decides which extra filter validateBusiness applies. All
 * other state lives in inherited fields that the stage methods fill and read.
 */
public class SinSurFileStdAndBaseParamInterfaceImpl extends SinSurFileStdAndBaseParamAbstract
        implements SinSurFileBaseInterfaceService {

    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdAndBaseParamInterfaceImpl.class);

    /**
     * Only "saveSinSurFileStdAndBases" and "hisChangeSinSurFileStdAndBases" trigger an extra
     * check; any other non-null value skips it.
     */
    public SinSurFileStdAndBaseParamInterfaceImpl(String method) {
        this.method = method;
    }

    @Override
    public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {
        // 解析参数
        List<SinSurFileBase> sinSurFileBases = new ArrayList<>(10);
        // Each map yields exactly one entry, in input order, so results line up with the request.
        // A null list throws NullPointerException.
        for (Map<String, Object> param : params) {
            detailParamConvert(sinSurFileBases, param);
        }
        LOGGER.info("paramConvert success");
        return sinSurFileBases;
    }

    /**
     * An entry is always appended, even when a section is absent. Missing values are simply not
     * set here, so validateMustInput can report them per entry instead of failing the whole batch.
     */
    private void detailParamConvert(List<SinSurFileBase> sinSurFileBases, Map<String, Object> param) {
        SinSurFileBase sinSurFileBase = new SinSurFileBase();
        // 获取唯一编码
        sinSurFileBase.setUniqueCode(param.get("uniqueCode"));

        // 解析标准
        Map<Object, Object> sinSurFileStd = (Map<Object, Object>) param.get("sinSurFileStd");
        // Without a "sinSurFileStd" map the file id, standard id and bsed are never set, and
        // validateMustInput rejects the entry with SIN_SUR_FILE_ID first.
        if (sinSurFileStd != null) {
            sinSurFileBase.setSinSurFileId((Long) BaseDataConverter.convert(sinSurFileStd.get("sinSurFileId"), Long.class));
            sinSurFileBase.setBsed((Date) BaseDataConverter.convert(sinSurFileStd.get("bsed"), Date.class));
            sinSurFileBase.setSinSurStdId((Long) BaseDataConverter.convert(sinSurFileStd.get("sinSurStdId"), Long.class));
            sinSurFileBase.setSinSurFileStdExtParams((Map<String, Object>) sinSurFileStd.get("sinSurFileStdExtparams"));

        }

        // 解析基数
        List<Map<Object, Object>> sinSurFileBaseParams = (List<Map<Object, Object>>) param.get("sinSurFileBases");
        // Without "sinSurFileBases" no base list is set, and the isEmpty check in
        // validateMustInput rejects the entry with SIN_SUR_FILE_BASES.
        if (sinSurFileBaseParams != null) {
            List<SinSurBase> sinSurBases = new ArrayList<>(sinSurFileBaseParams.size());
            for (Map<Object, Object> sinSurFileBaseParam : sinSurFileBaseParams) {
                SinSurBase sinSurBase = new SinSurBase();
                sinSurBase.setWelfareTypeId((Long) BaseDataConverter.convert(sinSurFileBaseParam.get("welfareTypeId"), Long.class));
                sinSurBase.setBsed((Date) BaseDataConverter.convert(sinSurFileBaseParam.get("bsed"), Date.class));
                sinSurBase.setInsured((Boolean) BaseDataConverter.convert(sinSurFileBaseParam.get("insured"), Boolean.class));
                sinSurBase.setDescription((String) BaseDataConverter.convert(sinSurFileBaseParam.get("description"), String.class));
                sinSurBase.setSinSurFileBaseExtParams((Map<String, Object>) BaseDataConverter.convert(sinSurFileBaseParam.get("sinSurFileBaseExtparams"), Map.class));

                // 解析投保信息
                List<Map<Object, Object>> insuranceItemParams = (List<Map<Object, Object>>) sinSurFileBaseParam.get("insuranceItem");
                // Without "insuranceItem" the base has no entries set, and validateMustInput
                // rejects the whole file entry with INSURANCE_ITEM.
                if (insuranceItemParams != null) {
                    List<InsuranceItemEntry> insuranceItemEntries = new ArrayList<>(insuranceItemParams.size());
                    for (Map<Object, Object> insuranceItem : insuranceItemParams) {
                        InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
                        insuranceItemTemp.setInsurancePropId((Long) BaseDataConverter.convert(insuranceItem.get("insurancePropId"), Long.class));
                        insuranceItemTemp.setInsurancePropValue((String) BaseDataConverter.convert(insuranceItem.get("insurancePropValue"), String.class));
                        insuranceItemEntries.add(insuranceItemTemp);
                    }
                    sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
                }
                sinSurBases.add(sinSurBase);
            }
            sinSurFileBase.setSinSurBases(sinSurBases);
        }
        sinSurFileBases.add(sinSurFileBase);
    }

    @Override
    public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
        // Checks run in a fixed order and the first failure decides the single error an entry
        // gets. For example, an entry with a file id but no standard id and no bsed is reported
        // only as SIN_SUR_STD_ID.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        // The label lets a failure in any nested base skip the whole file entry. One bad base
        // rejects the entire entry, not just that base.
        outer:
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            if (longIsEmpty(sinSurFileBase.getSinSurFileId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_ID);
                continue;
            }
            if (longIsEmpty(sinSurFileBase.getSinSurStdId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_STD_ID);
                continue;
            }
            if (sinSurFileBase.getBsed() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                continue;
            }

            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            if (CollectionUtils.isEmpty(sinSurBases)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_BASES);
                continue;
            }
            for (SinSurBase sinSurBase : sinSurBases) {
                if (longIsEmpty(sinSurBase.getWelfareTypeId())) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_ID);
                    continue outer;
                }
                // The base-level date and the file-level date report the same BSED error.
                if (sinSurBase.getBsed() == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.BSED);
                    continue outer;
                }
                if (sinSurBase.isInsured() == null) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
                    continue outer;
                }
                List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
                if (CollectionUtils.isEmpty(insuranceItemEntries)) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_ITEM);
                    continue outer;
                }

                // The helper has already recorded the error when it returns true, so the entry
                // only needs to be skipped here.
                if (checkInsuranceItemEntry(sinSurFileBase, insuranceItemEntries)) {
                    continue outer;
                }
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateMustInput success");
    }

    /**
     * Stops at the first item whose property id counts as empty. insurancePropValue is not
     * checked.
     */
    private boolean checkInsuranceItemEntry(SinSurFileBase sinSurFileBase, List<InsuranceItemEntry> insuranceItemEntries) {
        for (InsuranceItemEntry insuranceItem : insuranceItemEntries) {
            if (longIsEmpty(insuranceItem.getInsurancePropId())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.IN_SUR_ANCE_PROP_ID);
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractParam() {
        // Loads every referenced record in a few set-based queries rather than one query per
        // entry.
        long startTime = System.currentTimeMillis();
        // 提取查询参数
        Set<Long> sinSurFileIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> sinSurStdIds = Sets.newHashSetWithExpectedSize(16);
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            sinSurFileIds.add(sinSurFileBase.getSinSurFileId());
            sinSurStdIds.add(sinSurFileBase.getSinSurStdId());
        }

        sinSurFiles = querySinSurFileByIds(sinSurFileIds);
        sinSurStds = querySinSurStdByIds(sinSurStdIds);
        // The welfare type ids come from the loaded standards, not from the welfareTypeId values
        // in the request.
        Set<Long> welfareTypeIds = getSinSurStdWelfareTypeId(sinSurStds);
        welfareTypes = queryWelfareTypesByIds(welfareTypeIds);

        // 设置公共参数
        Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(16);
        // Payer ids come from the loaded file records, so a file id that was not found adds no
        // payer.
        for (DynamicObject sinSurFile : sinSurFiles) {
            welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
        }
        this.welfarePayerSinSurStd = SinSurFileStdServiceHelper.queryWelfarePayerSinSurStd(welfarePayerIds);
        this.placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);

        this.welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(
                welfareTypeIds, SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        this.sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
        getStdInfoAndStdDimFromColl();

        // map 抽取
        Map<Object, DynamicObject> sinSurFileByIdMap = sinSurFiles.stream().collect(
                Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        // Maps are keyed by primary key so the loop below can match the Long ids from the request.
        // An id with no loaded record maps to null.
        Map<Object, DynamicObject> welfareTypeMap = welfareTypes.stream().collect(
                Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        Map<Object, DynamicObject> sinSurStdMap = sinSurStds.stream().collect(
                Collectors.toMap(DataEntityBase::getPkValue, dynamicObject -> dynamicObject));
        // 设置关联子表
        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            // A file or standard id that the queries did not return leaves a null record on the
            // entry.
            DynamicObject sinSurFile = sinSurFileByIdMap.get(sinSurFileBase.getSinSurFileId());
            sinSurFileBase.setSinSurFile(sinSurFile);
            sinSurFileBase.setSinSurStd(sinSurStdMap.get(sinSurFileBase.getSinSurStdId()));

            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                Long welfareTypeId = sinSurBase.getWelfareTypeId();
                // welfareTypeMap holds only the types taken from the standards. A requested type
                // that is not among them gets a null welfare type.
                sinSurBase.setWelfareType(welfareTypeMap.get(welfareTypeId));
            }
        }
        // Existing standard and base records are loaded per file after the files themselves.
        // validateSaveSinSurFileStdAndBases looks them up by file number.
        allSinSurFileStds = SinSurFileStdImportServiceHelper.querySinSurFileStds(sinSurFiles);
        allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(sinSurFiles);
        long endTime = System.currentTimeMillis();
        LOGGER.info("extractParam success cost time :{}", endTime - startTime);
    }

    @Override
    public void validateBusiness() {
        // The inherited checks run first; the method-specific filter below then narrows whatever
        // list they leave.
        super.validateBusiness();
        // Switching on a null method throws NullPointerException.
        switch (method) {
            case SAVE_SIN_SUR_FILE_STD_BASES:
                validateSaveSinSurFileStdAndBases();
                break;
            case HIS_SIN_SUR_FILE_STD_BASES:
                validateHisChangeSinSurFileStdAndBases();
                break;
            default:
                break;
        }
        LOGGER.info("validateBusiness success");
    }

    private void validateSaveSinSurFileStdAndBases() {
        // The local list hides the field of the same name. The field is read through this and
        // replaced at the end, so rejected entries drop out of later stages.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            String sinSurFileStatus = sinSurFile.getString("status");
            // Only files with status "C" can be rejected here; entries in any other status always
            // pass.
            if (HRStringUtils.equals("C", sinSurFileStatus)) {
                String sinSurFileNumber = sinSurFile.getString("number");
                Map<Boolean, List<DynamicObject>> sinSurFileStdMap = allSinSurFileStds.get(sinSurFileNumber);
                Map<Boolean, List<DynamicObject>> sinSurFileBaseMap = allSinSurFileBases.get(sinSurFileNumber);
                // The entry is rejected only when both maps hold a Boolean.FALSE list. For
                // example, status "C" with standards {FALSE:[…]} but bases {TRUE:[…]} still
                // passes.
                if (sinSurFileStdMap != null && sinSurFileBaseMap != null &&
                        sinSurFileStdMap.get(Boolean.FALSE) != null &&
                        sinSurFileBaseMap.get(Boolean.FALSE) != null) {
                    // The file number is passed along with the error so the result names the file
                    // concerned.
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.AUDIT_FILE_SAVE, sinSurFileNumber);
                    continue;
                }
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
    }

    private void validateHisChangeSinSurFileStdAndBases() {
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            DynamicObject sinSurFile = sinSurFileBase.getSinSurFile();
            String sinSurFileStatus = sinSurFile.getString("status");
            // A history change is allowed only on files with status "C"; every other status is
            // rejected before the welfare types are compared.
            if (!HRStringUtils.equals("C", sinSurFileStatus)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NO_STATUS);
                continue;
            }
            DynamicObject sinSurStd = sinSurFileBase.getSinSurStd();
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            // Collects the set of welfare types that the chosen standard covers, one per entry
            // row.
            Set<Long> sinSurStdWelfareTypeIds = new HashSet<>(stdentryentity.size());
            for (DynamicObject dynamicObject : stdentryentity) {
                sinSurStdWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            Set<Long> welfareTypeIds = new HashSet<>(sinSurBases.size());
            for (SinSurBase sinSurBase : sinSurBases) {
                // Uses the id of the loaded welfare type record, not the raw welfareTypeId from
                // the request.
                welfareTypeIds.add(sinSurBase.getWelfareType().getLong("id"));
            }
            // The two sets must be equal, which ignores order and duplicates. A standard with {1,
            // 2} rejects bases {1} but accepts {1, 1, 2}.
            if (!welfareTypeIds.equals(sinSurStdWelfareTypeIds)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.WELFARE_TYPE_NOT_SAME);
                continue;
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
    }

    @Override
    public String getSourceType() {
        // Tags results produced by this implementation with the source type "interface".
        return "interface";
    }
}
