/*
 * Excel entry point for the history base-change flow. It turns imported row maps into
 * SinSurFileBase objects, checks required fields, and then loads everything the inherited
 * validateBusiness needs. The steps must run in the order paramConvert, validateMustInput,
 * extractParam, validation, because each step reads what the one before it stored.
 * validateMustInput sets successSinSurFileBases, and extractParam walks that list to fill
 * welfareTypes, sinSurFiles, allSinSurFileBases and the standard versions. Each imported row
 * becomes its own SinSurFileBase holding exactly one SinSurBase, so errors are recorded per
 * imported row.
 */
package kd.sit.hcsi.business.file.attach;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.file.SinSurFileStdImportServiceHelper;
import kd.sit.hcsi.business.file.SinSurFileStdServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @DESCRIPTION 历史数据缴纳-修改参数
 */
public class HisChangeSinSurBaseParamExcelImpl extends HisChangeSinSurBaseParamAbstract implements SinSurFileBaseExcelService {

    private static final Log LOGGER = LogFactory.getLog(HisChangeSinSurBaseParamExcelImpl.class);

    /**
     * 获取来源
     *
     * @return 来源
     */
    @Override
    public String getSourceType() {
        // Fixed source tag for this implementation.
        return "import";
    }

    /**
     * 参数转换
     *
     * @param params 多条计划数据
     * @return 多条结果转换后的参数值
     */
    @Override
    public List<SinSurFileBase> paramConvert(List<Map<String, Object>> params) {

        // Produces one result per input map, in input order. The list sized for ten holds only the
        // single SinSurBase built below.
        List<SinSurFileBase> sinSurFileBases = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            SinSurFileBase sinSurFileBase = new SinSurFileBase();
            List<SinSurBase> sinSurBases = Lists.newArrayListWithCapacity(10);
            SinSurBase sinSurBase = new SinSurBase();
            // Values are converted with BaseDataConverter from the keys index, sinsurfile.number,
            // welfaretype.name, bsed, insured, description and attribute.
            sinSurBase.setRowIndex((Integer) BaseDataConverter.convert(param.get("index"), Integer.class));
            sinSurBase.setSinSurFileNumber((String) BaseDataConverter.convert(param.get("sinsurfile.number"), String.class));
            sinSurBase.setWelfareTypeName((String) BaseDataConverter.convert(param.get("welfaretype.name"), String.class));
            sinSurBase.setBsed((Date) BaseDataConverter.convert(param.get("bsed"), Date.class));
            String insured = (String) BaseDataConverter.convert(param.get("insured"), String.class);
            // Insured can take three states. Empty text gives null, which validateMustInput later
            // rejects with the INSURED error. Text equal to the localized yes label gives TRUE,
            // and any other text, typos included, gives FALSE.
            sinSurBase.setInsured(
                    HRStringUtils.isEmpty(insured) ? null
                            : (HRStringUtils.equals(insured, ResManager.loadKDString("是", "SinsurBaseImportService_15", "sit-hcsi-business")) ? Boolean.TRUE : Boolean.FALSE));
            sinSurBase.setDescription((String) BaseDataConverter.convert(param.get("description"), String.class));
            sinSurBase.setAttribute((Map) BaseDataConverter.convert(param.get("attribute"), Map.class));

            List<InsuranceItemEntry> insuranceItemEntries = Lists.newArrayListWithCapacity(10);
            // Adds one entry per column in COLUMN_INSURANCE_TYPE_ATTR_MAP. The key names the input
            // column that holds the value, and the map value is the property id. If that map is
            // empty the row gets no entries and fails the insurance item check.
            for (Map.Entry<String, Long> insuranceType : COLUMN_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
                InsuranceItemEntry insuranceItemTemp = sinSurBase.getInsuranceItemEntry();
                insuranceItemTemp.setInsurancePropId(insuranceType.getValue());
                insuranceItemTemp.setInsurancePropValue((String) BaseDataConverter.convert(param.get(insuranceType.getKey()), String.class));
                insuranceItemEntries.add(insuranceItemTemp);
            }
            sinSurBase.setInsuranceItemEntries(insuranceItemEntries);
            sinSurBases.add(sinSurBase);
            sinSurFileBase.setSinSurBases(sinSurBases);
            sinSurFileBases.add(sinSurFileBase);
        }
        LOGGER.info("paramConvert success");
        return sinSurFileBases;
    }

    /**
     * 校验必录
     *
     * @param sinSurFileBases 基础数据
     */
    @Override
    public void validateMustInput(List<SinSurFileBase> sinSurFileBases) {
        // Builds a new list of the rows that pass and stores it as successSinSurFileBases, which
        // extractParam and validateBusiness then read.
        List<SinSurFileBase> successSinSurFileBases = new ArrayList<>(sinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : sinSurFileBases) {
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();
            if (checkBases(sinSurFileBase, sinSurBases)) {
                continue;
            }
            successSinSurFileBases.add(sinSurFileBase);
        }
        this.successSinSurFileBases = successSinSurFileBases;
        LOGGER.info("validateMustInput success");
    }

    /**
     * Returns true after recording the first failing check, so each row reports only one error.
     * Checks run in this order: file number, welfare type name, effective date, insured flag,
     * insurance items, property ids. A row missing both the number and the type name reports only
     * the empty-number error.
     */
    private boolean checkBases(SinSurFileBase sinSurFileBase, List<SinSurBase> sinSurBases) {
        for (SinSurBase sinSurBase : sinSurBases) {
            if (HRStringUtils.isEmpty(sinSurBase.getSinSurFileNumber())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.SIN_SUR_FILE_NUMBER_EMPTY);
                return true;
            }
            if (HRStringUtils.isEmpty(sinSurBase.getWelfareTypeName())) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MUST_INPUT, sinSurBase.getSinSurFileNumber(),
                        ResManager.loadKDString("险种名称", "SinSurFileStdImportThread_2", "sit-hcsi-business"));
                return true;
            }

            if (sinSurBase.getBsed() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.MUST_INPUT, sinSurBase.getSinSurFileNumber(),
                        ResManager.loadKDString("生效日期", "SinSurFileStdImportThread_1", "sit-hcsi-business"));
                return true;
            }
            // Null here means the insured column was empty at conversion.
            if (sinSurBase.isInsured() == null) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURED);
                return true;
            }

            List<InsuranceItemEntry> insuranceItemEntries = sinSurBase.getInsuranceItemEntries();
            // A row needs at least one insurance item entry, and every entry needs a property id.
            // The property values themselves are not required here.
            if (CollectionUtils.isEmpty(insuranceItemEntries)) {
                setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.INSURANCE_ITEM);
                return true;
            }
            for (InsuranceItemEntry insuranceItem : insuranceItemEntries) {
                if (longIsEmpty(insuranceItem.getInsurancePropId())) {
                    setErrorSinSurFileBaseResult(sinSurFileBase, SinSurBaseErrorResultEnum.IN_SUR_ANCE_PROP_ID);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 抽取参数
     */
    @Override
    public void extractParam() {
        // Start time for the elapsed milliseconds logged at the end.
        long startTime = System.currentTimeMillis();

        // The sets drop repeated numbers and names, so each is queried once however many rows
        // share it.
        Set<String> sinSurFileNumbers = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
        Set<String> welfareTypeNames = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());

        for (SinSurFileBase sinSurFileBase : successSinSurFileBases) {
            List<SinSurBase> sinSurBases = sinSurFileBase.getSinSurBases();

            for (SinSurBase sinSurBase : sinSurBases) {
                sinSurFileNumbers.add(sinSurBase.getSinSurFileNumber());
                welfareTypeNames.add(sinSurBase.getWelfareTypeName());
            }
        }

        // Both fields must be set before the id set below is built from welfareTypes.
        this.welfareTypes = queryWelfareTypesByNames(welfareTypeNames);
        this.sinSurFiles = querySinSurFileByNumbers(sinSurFileNumbers);

        Set<Long> welfareTypeIds = Sets.newHashSetWithExpectedSize(welfareTypes.size());
        for (DynamicObject welfareType : welfareTypes) {
            welfareTypeIds.add(welfareType.getLong("id"));
        }
        // Property settings and insurance items are loaded for every welfare type found, using
        // their ids.
        this.welfareTypeInsuranceTypeAttrMap = SinSurFileStdServiceHelper.queryInsuranceTypeAttrSetting(welfareTypeIds,
                SinSurFileStdServiceHelper.FILED_INSURANCE_TYPE_ATTR_MAP.values());

        this.insuranceItemMap = SinSurFileStdImportServiceHelper.queryInsuranceItem(welfareTypeIds);
        // Lookup maps by number and by name. Collectors.toMap without a merge function throws
        // IllegalStateException if two loaded records share a key.
        Map<String, DynamicObject> sinSurFileByNumberMap = this.sinSurFiles.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject));
        Map<String, DynamicObject> welfareTypeByNameMap = this.welfareTypes.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("name"), dynamicObject -> dynamicObject));
        Set<Long> welfarePayerIds = Sets.newHashSetWithExpectedSize(successSinSurFileBases.size());
        for (SinSurFileBase sinSurFileBase : this.successSinSurFileBases) {
            for (SinSurBase sinSurBase : sinSurFileBase.getSinSurBases()) {
                // A number or name with no match leaves null on the row. validateBusiness turns
                // these nulls into SIN_SUR_FILE_NO_STATUS and WELFARE_TYPE_NOT_EXISTS errors.
                DynamicObject sinSurFile = sinSurFileByNumberMap.get(sinSurBase.getSinSurFileNumber());
                sinSurBase.setSinSurFile(sinSurFile);
                // Welfare payer ids come only from matched files and feed the place-of-welfare
                // query.
                if (sinSurFile != null) {
                    welfarePayerIds.add(sinSurFile.getLong("welfarepayer.id"));
                }
                sinSurBase.setWelfareType(welfareTypeByNameMap.get(sinSurBase.getWelfareTypeName()));
            }
        }
        this.placeOfWelfareIds = SinSurFileStdServiceHelper.queryPlaceOfWelfareIds(welfarePayerIds);
        // Must run before getSinSurStdIds, which reads allSinSurFileBases. Bases are loaded for
        // all matched files in one call.
        this.allSinSurFileBases = SinSurFileStdImportServiceHelper.querySinSurFileBases(this.sinSurFiles);

        // 查询社保基数档案的社保标准
        Set<Long> sinSurStdIds = getSinSurStdIds();
        // Fetches versions for every standard referenced by any history version.
        // getStdInfoAndStdDimFromColl runs last, after all of these fields are filled.
        this.sinSurStdVersions = SinSurFileStdServiceHelper.querySinSurStdVersions(sinSurStdIds);
        getStdInfoAndStdDimFromColl();
        long endTime = System.currentTimeMillis();
        LOGGER.info("extractParam success cost time :{}", endTime - startTime);
    }
}
