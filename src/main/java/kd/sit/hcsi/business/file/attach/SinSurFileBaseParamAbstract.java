/*
 * Validates a batch of insurance-file contribution base records in a fixed sequence and gathers
 * every outcome in one result object. checkParam runs the subclass hooks in this order:
 * validateMustInput, then extractParam, then validateBusiness. For import runs it then takes
 * calculation mutex locks on the files and moves any record whose file could not be locked into
 * the failures. The subclass hooks fill the shared protected lookups (standard versions, payer
 * standards, welfare type attributes, standard dimensions), and the helpers here read them. Each
 * validation helper that returns true has already recorded a failure, so the caller should drop
 * that record. removeMutex releases locks using the person index ids that checkMutex stored.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.sitbp.entity.StdResultInfoDTO;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.business.basecal.BaseCalMutexUtils;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitbp.common.util.SITStringUtils;

public abstract class SinSurFileBaseParamAbstract implements SinSurFileBaseParamService, SITBaseConstants {

    /**
     * Shared by every instance; used here only to log the size of the standard-version batch and
     * unparsable base values.
     */
    private static final Log LOGGER = LogFactory.getLog(SinSurFileBaseAbstract.class);

    protected String method = null;

    /**
     * 列模板对应的属性 key-列名  value-属性id
     */
    public static final Map<String, Long> COLUMN_INSURANCE_TYPE_ATTR_MAP = new HashMap<>(16);

    /**
     * 校验成功的信息，后面更新使用
     */
    protected List<SinSurFileBase> successSinSurFileBases;

    /**
     * Filled by subclasses. getSinSurFileStds hands out this same map instance, not a copy.
     */
    protected Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileStds;

    protected Map<String, Map<Boolean, List<DynamicObject>>> allSinSurFileBases;

    /**
     * Collects failures from setErrorSinSurFileBaseResult and checkMutex during the run.
     * checkParam adds the surviving successes only at its very end.
     */
    protected SinSurFileBaseResult sinSurFileBaseResult = new SinSurFileBaseResult();

    /**
     * Maps welfare type id to property id to a flag saying whether that property applies. The
     * validators call booleanValue on each lookup, so every property id they check needs an entry
     * for the welfare type.
     */
    protected Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap;

    static {
        // 1010 is the id that validateMustInputInSurAnceProp and validateInsurancePropValueLength
        // label as the personal base. Any other id, including 1020, gets the company label.
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put("personalcontribution", 1010L);
        COLUMN_INSURANCE_TYPE_ATTR_MAP.put("companycontribution", 1020L);
    }

    protected List<DynamicObject> sinSurFiles;

    protected List<DynamicObject> sinSurStds;

    /**
     * Keyed by standard id, as getSinSurStdVersion looks it up. Each list holds dated versions
     * with bsed and bsled, and getStdInfoAndStdDimFromColl sends all of them to the dimension
     * helper.
     */
    protected Map<Long, List<DynamicObject>> sinSurStdVersions;

    /**
     * Map<sinSurStdVid,Map<welfareTypeId,Map<insurancePropId, truncationCode>>>
     */
    protected Map<Long, Map<Long, Map<Long/*insurancePropId*/, String/*truncationCode*/>>> truncationCodeByStdVersion = new HashMap<>(16);

    /**
     * Replaced wholesale by getStdInfoAndStdDimFromColl. It is passed to
     * SinSurFileStdServiceHelper.getTruncationCode, so it must be loaded before truncation codes
     * are built for an uncached version.
     */
    protected Map<Long, StdResultInfoDTO> stdInfoAndStdDimFromColl = new HashMap<>(16);

    protected List<DynamicObject> welfareTypes;

    /**
     * Only the values are used, as the place-of-welfare filter in querySinSurPersonVersions.
     */
    protected Map<Long, Long> placeOfWelfareIds;

    /**
     * Maps welfare payer id to its dated reference versions. validateSinSurStd reads bsed, bsled
     * and the multi-valued mulsinsurstd from each version.
     */
    protected Map<Long, List<DynamicObject>> welfarePayerSinSurStd;

    protected Map<Long, Map<Long, DynamicObject>> insuranceItemMap;

    /**
     * Set by checkMutex from the lock call and handed back by removeMutex. It stays unset when the
     * source type is not import.
     */
    private Collection<Long> personIndexIds;

    /**
     * Supplies the file objects that checkMutex locks.
     */
    protected abstract List<DynamicObject> getFileObjs();

    /**
     * 校验业务逻辑
     */
    protected abstract void validateBusiness();

    /**
     * First step of checkParam; it receives the raw input list. checkMutex iterates
     * successSinSurFileBases without a null check, so one of the hooks must assign it before an
     * import run reaches that step.
     */
    protected abstract void validateMustInput(List<SinSurFileBase> sinSurFileBases);

    /**
     * 抽取公共参数
     */
    protected abstract void extractParam();

    /**
     * The order matters. Parameters must be extracted before business validation reads the shared
     * lookups, and locking comes last so only records that passed validation are locked.
     */
    @Override
    public SinSurFileBaseResult checkParam(List<SinSurFileBase> sinSurFileBases) {
        validateMustInput(sinSurFileBases);
        extractParam();
        validateBusiness();
        // Can move records out of successSinSurFileBases, which is why the successes are added to
        // the result after this call.
        checkMutex();
        this.sinSurFileBaseResult.addSuccessSinSurFileBasess(this.successSinSurFileBases);
        return this.sinSurFileBaseResult;
    }

    @Override
    public void removeMutex() {
        // Releases the locks recorded by the latest checkMutex on this instance.
        BaseCalMutexUtils.deleteCalMutexData(this.personIndexIds);
    }

    @Override
    public Map<String, Map<Boolean, List<DynamicObject>>> getSinSurFileStds() {
        // Returns the field itself, so callers see later changes made by subclasses.
        return this.allSinSurFileStds;
    }

    @Override
    public Map<String, Map<Boolean, List<DynamicObject>>> getSinSurFileBases() {
        return this.allSinSurFileBases;
    }

    /**
     * Unlike the other validators, true here means valid. For example, a payer version from Jan 1
     * to Dec 31 lists standards {5, 7}; with bsed Mar 1 and sinSurStdId 7 the method returns true.
     * It returns false for an unknown payer, for no covering version, or for a standard that is
     * not listed.
     */
    protected boolean validateSinSurStd(Date bsed, Long sinSurStdId, long welfarePayerId, Map<Long, List<DynamicObject>> welfarePayerSinSurStd) {
        List<DynamicObject> coandDimRefVersions = welfarePayerSinSurStd.get(welfarePayerId);
        if (coandDimRefVersions == null) {
            return false;
        }
        for (DynamicObject coandDimRefVersion : coandDimRefVersions) {
            // Both bounds are inclusive. The first covering version decides the answer, and later
            // overlapping versions are never consulted.
            if (bsed.compareTo(coandDimRefVersion.getDate("bsed")) >= 0 && bsed.compareTo(coandDimRefVersion.getDate("bsled")) <= 0) {
                DynamicObjectCollection mulSinSurStds = coandDimRefVersion.getDynamicObjectCollection("mulsinsurstd");
                List<Long> sinSurStdIds = new ArrayList<>(mulSinSurStds.size());
                for (DynamicObject mulSinSurStd : mulSinSurStds) {
                    sinSurStdIds.add(mulSinSurStd.getLong("fbasedataid.id"));
                }
                // Compares by Long equality, so a null sinSurStdId never matches.
                return sinSurStdIds.contains(sinSurStdId);
            }
        }
        return false;
    }

    /**
     * For each property id in the helper's field map that the welfare type flags as applicable, at
     * least one item entry must carry that id. The first missing one records PARAMS_DEFICIENCY and
     * returns true. For example, if 1010 is flagged but the entries hold only 1020, the record
     * fails.
     */
    protected boolean validateInSurAnceProp(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(sinSurBase.getWelfareTypeId());
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        for (Map.Entry<String, Long> entry : SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            Long insurancePropId = entry.getValue();
            if (insuranceTypeAttr.get(insurancePropId).booleanValue()) {
                boolean found = false;
                for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                    if (insurancePropId.equals(insuranceItemEntry.getInsurancePropId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.PARAMS_DEFICIENCY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies only to insured bases. It fails on the first entry whose property is flagged as
     * applicable for the welfare type but whose value is empty. The message arguments are the
     * welfare type name and the base label.
     */
    protected boolean validateMustInputInSurAnceProp(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        Map<Long, Boolean> insuranceTypeAttr = welfareTypeInsuranceTypeAttrMap.get(sinSurBase.getWelfareTypeId());
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            Long insurancePropId = insuranceItemEntry.getInsurancePropId();
            if (sinSurBase.isInsured() && insuranceTypeAttr.get(insurancePropId).booleanValue() && HRStringUtils.isEmpty(insuranceItemEntry.getInsurancePropValue())) {
                String insuranceTypeName;
                // Unboxes insurancePropId; any id other than 1010 takes the company label.
                if (insurancePropId == 1010L) {
                    insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseParamAbstract_0", "sit-hcsi-business");
                } else {
                    insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseParamAbstract_1", "sit-hcsi-business");
                }
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_PROP_MUST_INPUT, sinSurBase.getWelfareTypeName(), insuranceTypeName);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the standard and effective date already stored on sinSurBase, unlike the overload
     * below, which takes them from the incoming file record.
     */
    protected void getHisSinSurBaseTruncationCode(SinSurBase sinSurBase) {
        getTruncationCode(sinSurBase, sinSurBase.getSinSurStd(), sinSurBase.getBsed());
    }

    /**
     * 读取截位码
     *
     * @param sinSurBase
     * @param sinSurFileBase
     */
    protected void getTruncationCode(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        // Resolves the version from the file record's standard and bsed, then writes the codes
        // onto sinSurBase's item entries.
        getTruncationCode(sinSurBase, sinSurFileBase.getSinSurStd(), sinSurFileBase.getBsed());
    }

    /**
     * Finds the standard version effective on bsed. On a cache miss it builds codes for every
     * welfare type row in stdentryentity crossed with both property ids in
     * COLUMN_INSURANCE_TYPE_ATTR_MAP. It then stamps the matching code onto each item entry of
     * sinSurBase.
     */
    private void getTruncationCode(SinSurBase sinSurBase, DynamicObject sinSurStd, Date bsed) {
        DynamicObject sinSurStdVersion = getSinSurStdVersion(sinSurStd, bsed);
        long sinSurStdVid = sinSurStdVersion.getLong("id");
        // The cache is keyed by version id, so records sharing a standard version compute its
        // codes only once per instance.
        Map<Long, Map<Long, String>> truncationCodeByWelfareType = this.truncationCodeByStdVersion.get(sinSurStdVid);
        if (truncationCodeByWelfareType == null) {
            truncationCodeByWelfareType = new HashMap<>(16);
            DynamicObjectCollection stdentryentity = sinSurStdVersion.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject dynamicObject : stdentryentity) {
                long welfareTypeId = dynamicObject.getLong("insurtype.id");
                for (Map.Entry<String, Long> insuranceType : COLUMN_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                    Long insurancePropId = insuranceType.getValue();
                    // Reuses the inner map when a welfare type appears in more than one entry row,
                    // so later rows overwrite its codes instead of discarding the other property.
                    Map<Long, String> truncationCodeByInsurancePropId = truncationCodeByWelfareType.get(welfareTypeId);
                    if (truncationCodeByInsurancePropId == null) {
                        truncationCodeByInsurancePropId = new HashMap<>(16);
                    }
                    // Depends on stdInfoAndStdDimFromColl having been loaded beforehand by
                    // getStdInfoAndStdDimFromColl.
                    truncationCodeByInsurancePropId.put(insurancePropId, SinSurFileStdServiceHelper.getTruncationCode(
                            welfareTypeId, insurancePropId, sinSurStdVersion, stdInfoAndStdDimFromColl));
                    truncationCodeByWelfareType.put(welfareTypeId, truncationCodeByInsurancePropId);
                }

            }
            this.truncationCodeByStdVersion.put(sinSurStdVid, truncationCodeByWelfareType);
        }
        Long welfareTypeId = sinSurBase.getWelfareTypeId();
        List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
        truncationCodeByWelfareType = this.truncationCodeByStdVersion.get(sinSurStdVid);
        for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
            Long insurancePropId = insuranceItemEntry.getInsurancePropId();
            // A property id outside COLUMN_INSURANCE_TYPE_ATTR_MAP finds no code and receives
            // null, which validateInsurancePropValueLength treats as "no truncation".
            insuranceItemEntry.setTruncationCode(truncationCodeByWelfareType.get(welfareTypeId).get(insurancePropId));
        }
    }

    /**
     * Flattens the versions of all standards into one set so the dimension helper is called once
     * for the whole batch. Call it after sinSurStdVersions is filled.
     */
    protected void getStdInfoAndStdDimFromColl() {
        Set<DynamicObject> stdVDies = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurStdVersions.entrySet()) {
            stdVDies.addAll(entry.getValue());
        }
        LOGGER.info("getStdInfoAndStdDimFromColl stdVDies size {}", stdVDies.size());
        this.stdInfoAndStdDimFromColl = SInsurFileStdHelper.getStdInfoAndStdDimFromColl(stdVDies);
    }

    /**
     * Checks insured bases only, skipping empty values. A value must parse as a number and must
     * not be negative; zero passes. After truncation its integer part may have at most 11
     * characters. For example, "99999999999.5" passes with 11 digits, while "123456789012" fails
     * with INSURANCE_PROP_VALUE_OVER_SIZE.
     */
    protected boolean validateInsurancePropValueLength(SinSurBase sinSurBase, SinSurFileBase sinSurFileBase) {
        if (sinSurBase.isInsured()) {
            DynamicObject welfareType = sinSurBase.getWelfareType();
            List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
            for (InsuranceItemEntry insuranceItemEntry : insuranceItemEntries) {
                Long insuranceTypeId = insuranceItemEntry.getInsurancePropId();
                String truncationCode = insuranceItemEntry.getTruncationCode();
                String insurancePropValue = insuranceItemEntry.getInsurancePropValue();
                if (HRStringUtils.isEmpty(insurancePropValue)) {
                    continue;
                }
                BigDecimal bigDecimalValue;
                try {
                    bigDecimalValue = new BigDecimal(insurancePropValue);
                } catch (Exception exception) {
                    LOGGER.error("NUMBER_FORMAT_EXCEPTION：{}", insurancePropValue);
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NUMBER_FORMAT_EXCEPTION);
                    // Stops at the first unparsable entry, so one record gets at most one failure
                    // from this method.
                    return true;
                }
                if (bigDecimalValue.compareTo(BigDecimal.ZERO) < 0) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.NUMBER_LARGE_ZERO);
                    return true;
                }
                // Truncation uses the code that getTruncationCode set on the entry, so that call
                // must come first for truncation to affect the length check.
                if (HRStringUtils.isNotEmpty(truncationCode)) {
                    bigDecimalValue = TruncationEnum.getBigDecimalValue(bigDecimalValue, truncationCode);
                }
                // The dot is escaped because split takes a regex. Index 0 is the integer part and
                // the whole string when there is no fraction; the plain form has no exponent.
                String[] split = bigDecimalValue.toPlainString().split("\\.");
                if (split[0].length() > 11) {
                    String insuranceTypeName;
                    if (insuranceTypeId == 1010L) {
                        insuranceTypeName = ResManager.loadKDString("个人缴费基数", "SinSurFileBaseHelper_9", "sit-hcsi-business");
                    } else {
                        insuranceTypeName = ResManager.loadKDString("单位缴费基数", "SinSurFileBaseHelper_10", "sit-hcsi-business");
                    }
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_PROP_VALUE_OVER_SIZE, welfareType.getString("name"), insuranceTypeName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the lookup by numbers, this one applies no current-version filter and no
     * data-permission filter.
     */
    protected List<DynamicObject> querySinSurFileByIds(Set<Long> sinSurFileIds) {
        QFilter sinSurFileIdFilter = new QFilter("id", "in", sinSurFileIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "!=", "E");
        return querySinSurFiles(new QFilter[]{sinSurFileIdFilter, enableFilter, statusFilter});
    }

    protected List<DynamicObject> querySinSurFileByNumbers(Set<String> sinSurFileNumbers) {
        return querySinSurFileByNumbers(sinSurFileNumbers, null);
    }

    /**
     * Narrows to enabled, current-version files not in status E, plus the optional payer filter
     * and the user's authorized data-rule filters.
     */
    protected List<DynamicObject> querySinSurFileByNumbers(Set<String> sinSurFileNumbers, QFilter welfarePayerIdFilter) {
        QFilter sinSurFileNumberFilter = new QFilter("number", "in", sinSurFileNumbers);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        // The combined conditions accumulate on sinSurFileNumberFilter, which is the only filter
        // passed to the query.
        sinSurFileNumberFilter.and(enableFilter);
        sinSurFileNumberFilter.and(versionFilter);
        sinSurFileNumberFilter.and(statusFilter);
        if (welfarePayerIdFilter != null) {
            sinSurFileNumberFilter.and(welfarePayerIdFilter);
        }
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilter("hcsi", "hcsi_sinsurfile", "47150e89000000ac");
        // A null permission result returns an empty list without querying. An empty permission
        // list adds no restriction.
        if (authorizedDataRuleQFilters == null) {
            return Lists.newArrayListWithCapacity(10);
        } else if (authorizedDataRuleQFilters.size() > 0) {
            for (QFilter authorizedDataRuleQFilter : authorizedDataRuleQFilters) {
                if (authorizedDataRuleQFilter != null) {
                    sinSurFileNumberFilter.and(authorizedDataRuleQFilter);
                }
            }
        }
        return querySinSurFiles(new QFilter[]{sinSurFileNumberFilter});
    }

    /**
     * Only the listed fields are loaded, so callers cannot read other file fields from these
     * objects. Arrays.asList gives a fixed-size list that does not support add or remove.
     */
    protected List<DynamicObject> querySinSurFiles(QFilter[] qFilters) {
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObject[] sinSurFiles = fileHelper.query("id,number,person,personindexid,empgroup,welfarepayer,sinsurstatus,boid,bsed,bsled,iscurrentversion,status",
                qFilters);
        return Arrays.asList(sinSurFiles);
    }

    /**
     * Loads bsed and the entry rows with their insurance type, which is what
     * getSinSurStdWelfareTypeId reads.
     */
    protected List<DynamicObject> querySinSurStdByIds(Set<Long> sinSurStdIds) {
        QFilter sinSurStdIdFilter = new QFilter("id", "in", sinSurStdIds);
        QFilter sinSurStdStatusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        HRBaseServiceHelper sinSurStdHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        DynamicObject[] sinSurStds = sinSurStdHelper.query("bsed,stdentryentity,stdentryentity.insurtype",
                new QFilter[]{sinSurStdIdFilter, sinSurStdStatusFilter, enableFilter});
        return Arrays.asList(sinSurStds);
    }

    /**
     * Loads only id and the validity range bsed to bsled.
     */
    protected List<DynamicObject> queryCoandDimrefByIds(Set<Long> coandDimrefIds) {
        QFilter coandDimrefIdFilter = new QFilter("id", "in", coandDimrefIds);
        HRBaseServiceHelper coandDimrefHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        DynamicObject[] coandDimrefs = coandDimrefHelper.query("id,bsed,bsled", new QFilter[]{coandDimrefIdFilter});
        return Arrays.asList(coandDimrefs);
    }

    /**
     * Shares the C-status and enabled filters with the lookup by names. Both go through
     * queryWelfareTypes, which passes no field list.
     */
    protected List<DynamicObject> queryWelfareTypesByIds(Set<Long> welfareTypeIds) {
        QFilter welfareTypeIdFilter = new QFilter("id", "in", welfareTypeIds);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return queryWelfareTypes(new QFilter[]{welfareTypeIdFilter, statusFilter, enableFilter});
    }

    protected List<DynamicObject> queryWelfareTypesByNames(Set<String> welfareTypeNames) {
        QFilter welfareTypeNameFilter = new QFilter("name", "in", welfareTypeNames);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return queryWelfareTypes(new QFilter[]{welfareTypeNameFilter, statusFilter, enableFilter});
    }

    protected List<DynamicObject> queryWelfareTypes(QFilter[] qFilters) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObject[] welfareTypes = hrBaseServiceHelper.query(qFilters);
        return Arrays.asList(welfareTypes);
    }

    /**
     * Returns an empty map without querying when no place of welfare has been collected.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> querySinSurPersonVersions(Set<Long> personIds) {
        Collection<Long> placeIds = this.placeOfWelfareIds.values();
        if (CollectionUtils.isEmpty(placeIds)) {
            return Maps.newHashMapWithExpectedSize(16);
        }
        return querySinSurPersonVersions(personIds, placeIds);
    }

    /**
     * Keeps only records whose datastatus is one of SITBaseConstants.getEffectStatus(). The result
     * is grouped as person id to place-of-welfare id to the list of versions.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> querySinSurPersonVersions(Set<Long> personIds, Collection<Long> placeIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurperson");
        QFilter personIdFilter = new QFilter("person", "in", personIds);
        QFilter placeOfWelfareIdFilter = new QFilter("placeofwelfare", "in", placeIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        personIdFilter.and(dataStatusFilter);
        personIdFilter.and(placeOfWelfareIdFilter);
        DynamicObject[] sinSurPersons = hrBaseServiceHelper.query("person.id,placeofwelfare,bsed,bsled,registertype,category", new QFilter[]{personIdFilter});
        return Arrays.stream(sinSurPersons).collect(Collectors.groupingBy(o -> o.getLong("person.id"), Collectors.groupingBy(o -> o.getLong("placeofwelfare.id"))));
    }

    /**
     * Collects the distinct welfare type ids across all entry rows of the given standards, so
     * duplicates collapse.
     */
    protected Set<Long> getSinSurStdWelfareTypeId(List<DynamicObject> sinSurStds) {
        Set<Long> allWelfareTypeIds = new HashSet<>(16);
        for (DynamicObject sinSurStd : sinSurStds) {
            DynamicObjectCollection stdentryentity = sinSurStd.getDynamicObjectCollection("stdentryentity");
            for (DynamicObject dynamicObject : stdentryentity) {
                allWelfareTypeIds.add(dynamicObject.getLong("insurtype.id"));
            }
        }
        return allWelfareTypeIds;
    }

    /**
     * Returns null when the standard has no loaded versions or none covers bsed.
     */
    protected DynamicObject getSinSurStdVersion(DynamicObject sinSurStd, Date bsed) {
        List<DynamicObject> dynamicObjects = this.sinSurStdVersions.get(sinSurStd.getLong("id"));
        return getDynamicObjectVersion(dynamicObjects, bsed);
    }

    /**
     * Both bounds are inclusive, and the first covering version wins. For example, versions Jan
     * 1–Jun 30 and Jul 1–Dec 31 with bsed Jun 30 return the first. A null list yields null.
     */
    protected DynamicObject getDynamicObjectVersion(List<DynamicObject> dynamicObjects, Date bsed) {
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date sinSurPersonBsed = dynamicObject.getDate("bsed");
                Date sinSurPersonBsled = dynamicObject.getDate("bsled");
                if (sinSurPersonBsed.compareTo(bsed) <= 0 && sinSurPersonBsled.compareTo(bsed) >= 0) {
                    return dynamicObject;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first base of the given welfare type, or null when none exists. welfareTypeId is
     * unboxed, so it must not be null.
     */
    protected DynamicObject getSinSurBase(Long welfareTypeId, List<DynamicObject> currentSinSurFileBases) {
        for (DynamicObject currentSinSurFileBase : currentSinSurFileBases) {
            if (currentSinSurFileBase.getLong("welfaretype.id") == welfareTypeId.longValue()) {
                return currentSinSurFileBase;
            }
        }
        return null;
    }

    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, String errorMsg, int errorCode) {
        FailSinSurFileBase failSinSurFileBase = new FailSinSurFileBase(sinSurFileBase, errorMsg, errorCode);
        // Each call adds one failure; this class never removes an earlier one.
        this.sinSurFileBaseResult.addFailSinSurFileBase(failSinSurFileBase);
    }

    /**
     * Chosen by overload resolution over the varargs form when no values are passed, so the
     * message is used as-is without MessageFormat.
     */
    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum) {
        setErrorSinSurFileBaseResult(sinSurFileBase, sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(),
                sinSurBaseErrorResultEnum.getErrorCode());
    }

    protected void setErrorSinSurFileBaseResult(SinSurFileBase sinSurFileBase, SinSurBaseErrorResultEnum sinSurBaseErrorResultEnum, Object... values) {
        // The values fill the {0}, {1} placeholders of the localized message. For the must-input
        // error they are the welfare type name and then the base label.
        setErrorSinSurFileBaseResult(sinSurFileBase, MessageFormat.format(sinSurBaseErrorResultEnum.getErrorMessage().loadKDString(), values),
                sinSurBaseErrorResultEnum.getErrorCode());
    }

    protected boolean longIsEmpty(Long param) {
        // Treats 0 the same as null, so an id of 0 counts as not set.
        return (param == null || param == 0);
    }

    /**
     * Runs only for the import source. It locks the files, then keeps in successSinSurFileBases
     * only the records whose file reported no lock error, and records the others as BASE_CAL_MUTEX
     * failures.
     */
    private void checkMutex() {
        if (!SITStringUtils.equals(getSourceType(), "import")) {
            return;
        }
        // 转换成范围锁Data
        List<DynamicObject> files = this.getFileObjs();
        Map<Long, String> errMap = new HashMap<>(files.size());
        // Fills errMap with a message per file id that could not be locked and returns the person
        // index ids that removeMutex later releases.
        personIndexIds = BaseCalMutexUtils.addCalMutexData(files, errMap, "import", 0L);
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(this.successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            Long fileId = sinSurFileBase.getSinSurFileId();
            // Falls back to the first base's file id when the record has no file-level id, so it
            // can be matched against errMap.
            if (fileId == null || fileId == 0) {
                fileId = sinSurFileBase.getSinSurBases().get(0).getSinSurFileId();
            }
            String errMsg = errMap.get(fileId);
            if (errMsg != null) {
                FailSinSurFileBase failSinSurFileBase = new FailSinSurFileBase(sinSurFileBase, errMsg, SinSurBaseErrorResultEnum.BASE_CAL_MUTEX.getErrorCode());
                this.sinSurFileBaseResult.addFailSinSurFileBase(failSinSurFileBase);
            } else {
                successSinSurFileBases.add(sinSurFileBase);
            }
        }
        // Replacing the list means checkParam's final add sees only records that passed locking.
        this.successSinSurFileBases = successSinSurFileBases;
    }

}
