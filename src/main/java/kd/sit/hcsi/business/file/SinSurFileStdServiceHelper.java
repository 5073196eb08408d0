/*
 * Builds and runs the queries, checks and record copies behind the social-insurance base data,
 * which links an insurance file, a standard and a welfare type to dated contribution values. Query
 * methods read current or historical versions through HRBaseServiceHelper and group them by
 * business object id (boid). The overlap checks take one person's files and bases, clip date
 * ranges against each other with checkTimesHasOverlap, and report another file that is already
 * insured for the same welfare type in the same period. The copy methods turn an entry row into a
 * new hcsi_sinsurbase record, and hisChangeSinSurBase saves such records through a local operation
 * call. The last group of methods hands SDK events to plugin proxies that have built-in default
 * implementations.
 */
package kd.sit.hcsi.business.file;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.InsuranceItemDto;
import kd.sdk.sit.hcsi.common.entity.sinsurbase.SinSurFileBaseEntDto;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseAddPageAttributeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseHisChangeEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseImportAddExcelColumnEvent;
import kd.sdk.sit.hcsi.common.events.sinsurfilebase.SinSurFileBaseReplaceNumValueEvent;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin;
import kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService;
import kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService;
import kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseReplaceNumValueService;
import kd.sdk.sit.sitbp.entity.StdInsuranceItemDTO;
import kd.sdk.sit.sitbp.entity.StdResultInfoDTO;
import kd.sit.hcsi.business.common.helper.StandardCfgHelper;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseAddAttributePlugin;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseAddAttributeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseHisChangeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseImportAddAttributeService;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseImportAddExcelColumnPlugin;
import kd.sit.hcsi.business.file.attach.DefaultSinSurFileBaseReplaceNumValueService;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.SInsurFileStdHelper;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

/**
 * Holds no state apart from the two static maps filled in the static block. Every method is
 * static, and most create a fresh HRBaseServiceHelper on each call, so each call costs at least
 * one query.
 */
public class SinSurFileStdServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SinSurFileStdServiceHelper.class);

    //社保标准
    public static final String SIN_SUR_STD = "sinsurstd";
    //社保档案
    public static final String SIN_SUR_FILE = "sinsurfile";
    //福利待遇类别
    public static final String WELFARE_TYPE = "welfaretype";
    //福利待遇类别id
    public static final String WELFARE_TYPE_ID = "welfaretypeid";
    //缴费基数个人承担
    public static final String PERSONAL_CONTRIBUTION = "personalcontribution";
    //缴费基数单位承担
    public static final String COMPANY_CONTRIBUTION = "companycontribution";
    //是否参保
    public static final String INSURED = "insured";
    //缴费基数个人待遇生效日期
    public static final String ENTRY_BSED = "entrybsed";
    //缴费基数个人待遇失效日期
    public static final String ENTRY_BSLED = "entrybsled";
    //取整规则
    public static final String ROUND_TYPE = "roundType";
    //取整规则错误信息
    public static final String ROUND_TYPE_ERR_MSG = "roundTypeerrMsg";
    //错误信息
    public static final String ERR_MSG = "errMsg";
    //缴费上限个人承担
    public static final String PERSONAL_UPPER_LIMIT = "personalupperlimit";
    //缴费上限个人承担错误信息
    public static final String PERSONAL_UPPER_LIMIT_ERR_MSG = "personalupperlimiterrmsg";
    //缴费下限个人承担
    public static final String PERSONAL_LOWER_LIMIT= "personallowerlimit";
    //缴费下限个人承担错误信息
    public static final String PERSONAL_LOWER_LIMIT_ERR_MSG = PERSONAL_LOWER_LIMIT + "msg";
    //缴费上限单位承担
    public static final String COMPANY_UPPER_LIMIT= "companyupperlimit";
    //缴费上限单位承担错误信息
    public static final String COMPANY_UPPER_LIMIT_ERR_MSG = COMPANY_UPPER_LIMIT + "msg";
    //缴费下限单位承担
    public static final String COMPANY_LOWER_LIMIT= "companylowerlimit";
    //缴费下限单位承担错误信息
    public static final String COMPANY_LOWER_LIMIT_ERR_MSG = COMPANY_LOWER_LIMIT + "msg";
    //备注
    public static final String ENTRY_DESCRIPTION = "entrydescription";
    //社保基数版本数据id
    public static final String ENTRY_BO_ID = "entryboid";
    //社保基数版本数据主键值
    public static final String ENTRY_PK_VALUE = "entrypkvalue";
    //社保基数保险项目
    public static final String INSURANCE_ITEM= "insuranceitem";
    //社保基数险种属性id
    public static final String INSURANCE_PROP = "insuranceprop";
    //社保基数险种属性金额
    public static final String NUM_VALUE = "numvalue";
    //档案社保基数
    public static final String FILE_SIN_SUR_STD = "sinsurfilestd";
    //原始数据
    public static final String ORIGINAL_DATA = "originalData";
    //资料变动社保基数
    public static final String SIN_SUR_STD_CHANGE = "sinsurstdchange";
    //多地社保基数
    public static final String MUL_SIN_SUR_STD = "mulsinsurstd";

    /**
     * Maps an entry-row field name to the insurance property id it is stored under. createEntry
     * makes exactly one base entry for each mapping here, so adding a key adds a base entry row to
     * every new base.
     */
    public static final Map<String, Long> FILED_INSURANCE_TYPE_ATTR_MAP = new HashMap<>(16);
    /**
     * Maps the four limit field names to property ids. getAttrKeyAndIdMap appends these after the
     * enum's keys, so querySinsurFileRefStandardItem can also output limit values under these
     * field names.
     */
    public static final Map<String, Long> SYSTEM_WELFARE_TYPE_MAP = new HashMap<>(16);

    static {
        FILED_INSURANCE_TYPE_ATTR_MAP.put(PERSONAL_CONTRIBUTION, 1010L);
        FILED_INSURANCE_TYPE_ATTR_MAP.put(COMPANY_CONTRIBUTION, 1020L);
        SYSTEM_WELFARE_TYPE_MAP.put(PERSONAL_UPPER_LIMIT, 1070L);
        SYSTEM_WELFARE_TYPE_MAP.put(PERSONAL_LOWER_LIMIT, 1080L);
        SYSTEM_WELFARE_TYPE_MAP.put(COMPANY_UPPER_LIMIT, 1130L);
        SYSTEM_WELFARE_TYPE_MAP.put(COMPANY_LOWER_LIMIT, 1140L);
    }

    /**
     * 获取社保基数列表基础参数
     */
    public static ListShowParameter getSinSurBaseListForm() {
        // Opens the generic bos_list form bound to hcsi_sinsurbase in a new main tab, with no
        // extra filter or caption added here.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hcsi_sinsurbase");
        return listShowParameter;
    }

    /**
     * 返回社保数据列表页面对象
     */
    public static ListShowParameter getSinSurBaseHisListForm() {
        // Uses the same list target as getSinSurBaseListForm. It adds a caption, a filter on
        // iscurrentversion false so that only historical version rows are listed, and two custom
        // params that are passed through to the list page.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hcsi_sinsurbase");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("社保基数设置版本", "SinSurFileStdServiceHelper_0", "sit-hcsi-business"));

        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        showParameter.setCustomParam("option", "showhisversion");
        showParameter.setCustomParam("notOpenDefaultHyperLink", "number");
        return showParameter;
    }

    /**
     * 查询社保档案id集合对应社保基数
     *
     * @param sinSurFileIds 子集档案id集合
     * @return DynamicObjectCollection 社保基数动态对象集合
     */
    public static DynamicObjectCollection queryCurrentVersionSinSurBase(List<Long> sinSurFileIds) {
        // Only the id column is selected. This suits callers that need to know which
        // current-version base rows belong to the given files.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter sinSurFileFilter = new QFilter(SIN_SUR_FILE, "in", sinSurFileIds);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        return hrBaseServiceHelper.queryOriginalCollection("id", new QFilter[]{sinSurFileFilter});
    }

    /**
     * 查询具体 社保档案 社保基数
     *
     * @param sinSurFileId 社保档案
     * @param sinsurstd    社保标准
     * @return DynamicObject[] 具体 社保档案 社保基数
     */
    public static DynamicObject[] querySinSurFileStdBase(Long sinSurFileId, Long sinsurstd) {
        // Selects every property BaseDataHisHelper lists for hcsi_sinsurbase, so the rows carry
        // enough data to be copied. The result is an array, possibly empty, of current-version
        // bases that match both the file and the standard.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter sinSurFileFilter = new QFilter(SIN_SUR_FILE, "=", sinSurFileId);
        QFilter sinSurStdFilter = new QFilter(SIN_SUR_STD, "=", sinsurstd);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        sinSurFileFilter.and(sinSurStdFilter);
        return hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("hcsi_sinsurbase"), new QFilter[]{sinSurFileFilter});
    }

    /**
     * 查询档案对应当前版本社保基数
     *
     * @param sinSurFileId 档案id
     * @return DynamicObject 档案对应当前版本社保基数
     */
    public static DynamicObject queryCurrentVersionFileSinSurStd(Long sinSurFileId) {
        // Reads only the standard reference and the validity dates. Because queryOne yields a
        // single row, this relies on each file having one current file-standard row.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter sinSurFileFilter = new QFilter(SIN_SUR_FILE, "=", sinSurFileId);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        return hrBaseServiceHelper.queryOne("sinsurstd,bsed,bsled", sinSurFileFilter);
    }

    /**
     * 查询档案对应当前版本社保基数
     *
     * @param sinSurFileIds 档案id集合
     * @return DynamicObjectCollection 档案对应当前版本社保基数
     */
    public static DynamicObjectCollection queryCurrentVersionFileSinSurStd(List<Long> sinSurFileIds) {
        // The batch form returns only ids, unlike the single-file overload, which returns the
        // standard and its dates.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfilestd");
        QFilter sinSurFileFilter = new QFilter(SIN_SUR_FILE, "in", sinSurFileIds);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        sinSurFileFilter.and(versionFilter);
        return hrBaseServiceHelper.queryOriginalCollection("id", sinSurFileFilter.toArray());
    }

    /**
     * 查询社保标准在指定日期生效的历史版本
     *
     * @param bsed        日期
     * @param sinSurStdId 社保标准id
     * @return DynamicObject 有效且生效日期覆盖bsed的历史版本
     */
    public static DynamicObject querySinSurStdVersion(Date bsed, Long sinSurStdId) {
        // Historical rows (iscurrentversion false) carry the dated validity ranges, so the date
        // lookup runs on them. A row matches when bsed <= date <= bsled, with both ends inclusive.
        // Example: with versions covering day 1 to day 99 and day 100 onward, a date of day 100
        // picks the second version.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter boIdFilter = new QFilter("boid", "=", sinSurStdId);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        boIdFilter.and(dataStatusFilter);
        boIdFilter.and(bsedFilter);
        boIdFilter.and(bsledFilter);
        boIdFilter.and(versionFilter);
        return hrBaseServiceHelper.queryOne(BaseDataHisHelper.getSelectProperties("sitbs_sinsurstd"), boIdFilter);
    }

    /**
     * 查询社保标准的历史版本
     *
     * @param sinSurStdIds 社保标准id
     * @return Map key：社保标准boid | value：有效的历史版本
     */
    public static Map<Long, List<DynamicObject>> querySinSurStdVersions(Set<Long> sinSurStdIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter boIdFilter = new QFilter("boid", "in", sinSurStdIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        boIdFilter.and(dataStatusFilter);
        boIdFilter.and(versionFilter);
        DynamicObject[] query = hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("sitbs_sinsurstd"), new QFilter[]{boIdFilter});
        // Groups the historical rows by boid. A standard id with no effective history has no key,
        // so callers get null from get() for it.
        return Arrays.stream(query).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("boid")));
    }

    /**
     * 查询多个档案的版本
     *
     * @param sinSurFileIds 档案id
     * @return Map key：档案boid | value：有效、未废弃、已启用的版本
     */
    public static Map<Long, List<DynamicObject>> querySinSurFile(Collection<Long> sinSurFileIds) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter boIdFilter = new QFilter("boid", "in", sinSurFileIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        boIdFilter.and(dataStatusFilter);
        boIdFilter.and(statusFilter);
        boIdFilter.and(enableFilter);
        // The selected columns include the person, employee, depemp and adminorg ids that
        // querySinsurFileRefStandardItem(DynamicObject, ...) reads from a file version. Rows with
        // status E, a disabled flag or a non-effective datastatus never reach the grouped result.
        DynamicObjectCollection dynamicObjectCollection = hrBaseServiceHelper.queryOriginalCollection("id,boid,bsed,bsled,status,sourcevid,firstbsed,iscurrentversion,"
            + "employee.id,person.id,depemp.id,adminorg.id", new QFilter[]{boIdFilter});
        return dynamicObjectCollection.stream().collect(Collectors.groupingBy(sinSurFile -> sinSurFile.getLong("boid")));
    }

    /**
     * 查询档案在指定日期所在的版本
     *
     * @param entryDate    日期
     * @param sinSurFiles  档案的多个版本
     * @return DynamicObject 日期所在的档案版本
     */
    public static DynamicObject querySinSurFileVersion(Date entryDate, List<DynamicObject> sinSurFiles) {
        // A null list, for example when querySinSurFile found no usable version for the boid,
        // yields null instead of throwing.
        if (sinSurFiles == null) {
            return null;
        }
        // Returns the first version in list order whose inclusive range covers the date, so the
        // order of the query result decides ties.
        for (DynamicObject sinSurFile : sinSurFiles) {
            String status = sinSurFile.getString("status");
            // A row marked as the current version is only considered when its status is A.
            // Non-current rows are considered whatever their status.
            if (!"A".equals(status) && sinSurFile.getBoolean("iscurrentversion")) {
                continue;
            }
            Date bsed = sinSurFile.getDate("bsed");
            Date bsled = sinSurFile.getDate("bsled");
            if (entryDate.compareTo(bsed) >= 0 && entryDate.compareTo(bsled) <= 0) {
                return sinSurFile;
            }
        }
        return null;
    }

    /**
     * 查询档案在指定日期所在的版本
     *
     * @param entryDate     日期
     * @param sinSurFileId  档案id
     * @return DynamicObject 日期所在的档案版本
     */
    public static DynamicObject querySinSurFileVersion(Date entryDate, long sinSurFileId) {
        // Wraps the single id in a list to reuse the batch query. A boid with no usable version
        // gives a null list here, which the list overload turns into a null result.
        Map<Long, List<DynamicObject>> sinSurFilesByBoId = querySinSurFile(Lists.newArrayList(sinSurFileId));
        List<DynamicObject> sinSurFiles = sinSurFilesByBoId.get(sinSurFileId);
        return SinSurFileStdServiceHelper.querySinSurFileVersion(entryDate, sinSurFiles);
    }

    /**
     * Loads every effective file of the person index, drops the abandoned ones, then loads that
     * person's bases of the given welfare type. The six-argument overload then decides whether
     * another file is already insured for that type within bsed..bsled, and its answer is
     * returned.
     */
    public static DynamicObject welfareTypeInsuredFile(Long sinSurFileId, Long personIndexId, Long welfareTypeId, Date bsed, Date bsled) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter personIndexIdFilter = new QFilter("personindexid", "=", personIndexId);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        DynamicObject[] query = hrBaseServiceHelper.query("id,number,status,sinsurstatus,boid,bsed,bsled", new QFilter[]{personIndexIdFilter, dataStatusFilter});
        Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(query.length);
        for (DynamicObject dynamicObject : query) {
            List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
            sinSurFiles.add(dynamicObject);
        }
        // Must run before the size check, so that an abandoned second file does not count as a
        // possible conflict.
        filterAbandonedSinSurFile(sinSurFileMap);
        // With only one boid left there is no other file to conflict with, so the base query is
        // skipped.
        if (sinSurFileMap.size() == 1) {
            return null;
        }
        hrBaseServiceHelper = new HRBaseServiceHelper("hcsi_sinsurbase");
        QFilter baseStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        // Bases reference files by boid, so the boid key set of sinSurFileMap is used directly as
        // the file filter.
        QFilter fileIdFilter = new QFilter(SIN_SUR_FILE, "in", sinSurFileMap.keySet());
        QFilter welfareTypeFilter = new QFilter(WELFARE_TYPE, "in", new Long[] {welfareTypeId});
        welfareTypeFilter.and(baseStatusFilter);
        welfareTypeFilter.and(fileIdFilter);
        DynamicObject[] allSinSurBases = hrBaseServiceHelper.query("sinsurfile,insured,welfaretype,bsed,bsled", new QFilter[]{welfareTypeFilter});
        Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.length);
        for (DynamicObject dynamicObject : allSinSurBases) {
            // Keyed by the sinsurfile reference so that the six-argument overload can find another
            // file's bases by that file's boid.
            List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
            sinSurBases.add(dynamicObject);
        }
        return SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFileId, bsed, bsled, sinSurFileMap, sinSurBaseMap, welfareTypeId);
    }

    /**
     * Runs the same check as welfareTypeInsuredFile(Long, Long, Long, Date, Date), but on data
     * preloaded per person index. The data has the same shape the list overload gets from
     * SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases, so batch callers avoid a query
     * per row. Files with status E are not filtered out here.
     */
    public static DynamicObject validateWelfareTypeInsuredFile(Date bsed, DynamicObject sinSurFile, Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases, Long welfareTypeId, Date sinSurBaseBsled) {
        Map<String, List<DynamicObject>> map = personIndexSinSurBases.get(sinSurFile.getLong("personindexid"));
        if (map != null) {
            List<DynamicObject> allSinSurBases = map.get("hcsi_sinsurbase");
            List<DynamicObject> sinSurFilesTemp = map.get("hcsi_sinsurfile");
            // If either list is missing there is nothing to compare against, so no conflict is
            // reported.
            if (sinSurFilesTemp == null || allSinSurBases == null) {
                return null;
            }

            Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(sinSurFilesTemp.size());
            for (DynamicObject dynamicObject : sinSurFilesTemp) {
                List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
                sinSurFiles.add(dynamicObject);
            }
            // A single boid means the person has no other file.
            if (sinSurFileMap.size() == 1) {
                return null;
            }

            Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.size());
            for (DynamicObject dynamicObject : allSinSurBases) {
                List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"), key -> new ArrayList<>());
                sinSurBases.add(dynamicObject);
            }
            // Passes the file's id as the lookup key for its versions and sinSurBaseBsled as the
            // range end. A null end is replaced by the far-end date inside the callee.
            return SinSurFileStdServiceHelper.welfareTypeInsuredFile(sinSurFile.getLong("id"), bsed, sinSurBaseBsled, sinSurFileMap, sinSurBaseMap, welfareTypeId);
        }
        return null;
    }

    /**
     * 查询在时间范围内同一福利待遇类别已在其他档案参保的社保档案
     *
     * @param sinSurFileId  社保档案id
     * @param bsed          开始时间
     * @param bsled         结束时间
     * @param sinSurFileMap 人员档案
     * @param sinSurBaseMap 社保档案Map
     * @param welfareTypeId 福利待遇类型
     * @return DynamicObject 在范围内该福利待遇类别已参保的其他社保档案，不存在时为null
     */
    public static DynamicObject welfareTypeInsuredFile(Long sinSurFileId, Date bsed, Date bsled, Map<Long, List<DynamicObject>> sinSurFileMap,
                                               Map<Long, List<DynamicObject>> sinSurBaseMap, Long welfareTypeId) {
        // The current file's versions must be in the map; the callers only get here after finding
        // at least two boids.
        List<DynamicObject> currentSinSurFiles = sinSurFileMap.get(sinSurFileId);
        // An open-ended range is treated as running to the date from generateBsledDate.
        if (bsled == null) {
            bsled = SinSurFileStdServiceHelper.generateBsledDate();
        }

        List<Map<String, Date>> currentSinSurFileDatePeriods = new ArrayList<>(currentSinSurFiles.size());
        for (DynamicObject currentSinSurFile : currentSinSurFiles) {
            Date currentSinSurFileBsed = currentSinSurFile.getDate("bsed");
            Date currentSinSurFileBsled = currentSinSurFile.getDate("bsled");
            // 当前时间段是否与目标时间段有交集
            if (sinSurFileId.equals(currentSinSurFile.getLong("boid"))
                && HRStringUtils.equals("normal", currentSinSurFile.getString("sinsurstatus"))
                && checkTimesHasOverlap(currentSinSurFileBsed, currentSinSurFileBsled, bsed, bsled)) {
                // Clips each normal version of the current file to the requested range. Example: a
                // version from day 1 to day 50 with a request from day 30 to day 80 gives the
                // period day 30 to day 50.
                Map<String, Date> sinSurFileDatePeriod = new HashMap<>(currentSinSurFiles.size());
                sinSurFileDatePeriod.put("bsed", currentSinSurFileBsed.compareTo(bsed) < 0 ? bsed : currentSinSurFileBsed);
                sinSurFileDatePeriod.put("bsled", currentSinSurFileBsled.compareTo(bsled) > 0 ? bsled : currentSinSurFileBsled);
                currentSinSurFileDatePeriods.add(sinSurFileDatePeriod);
            }
        }

        // No normal version of the current file overlaps the range, so the file has nothing there
        // that could collide.
        if (currentSinSurFileDatePeriods.size() == 0) {
            return null;
        }

        // key:社保档案、value:当前时间范围与社保档案生效时间段的交集
        Map<Long, List<Map<String, Date>>> otherSinSurFileDatePeriodMap = new HashMap<>(16);
        // For every other file, each normal version is intersected with each current period.
        // Results are collected per other-file boid, so one version can add several periods.
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            List<DynamicObject> sinSurFiles = entry.getValue();
            if (sinSurFileId.equals(sinSurFileBoId)) {
                continue;
            }
            for (DynamicObject otherSinSurFile : sinSurFiles) {
                if (!HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                    continue;
                }
                Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
                Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");
                currentSinSurFileDatePeriods.forEach(currentSinSurFileDatePeriod -> {
                    Date currentBsed = currentSinSurFileDatePeriod.get("bsed");
                    Date currentBsled = currentSinSurFileDatePeriod.get("bsled");
                    if (SinSurFileStdServiceHelper.checkTimesHasOverlap(otherSinSurFileBsed, otherSinSurFileBsled, currentBsed, currentBsled)) {
                        Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(currentSinSurFiles.size());
                        // Example: another version from day 40 to day 90, clipped against the
                        // current period day 30 to day 50, gives day 40 to day 50.
                        otherSinSurFileDatePeriod.put("bsed", otherSinSurFileBsed.compareTo(currentBsed) < 0 ? currentBsed : otherSinSurFileBsed);
                        otherSinSurFileDatePeriod.put("bsled", otherSinSurFileBsled.compareTo(currentBsled) > 0 ? currentBsled : otherSinSurFileBsled);
                        List<Map<String, Date>> otherSinSurFileDatePeriods = otherSinSurFileDatePeriodMap.computeIfAbsent(sinSurFileBoId, key -> new ArrayList<>());
                        otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
                    }
                });
            }
        }
        // The other files do not overlap the current file in time at all, so no base check is
        // needed.
        if (otherSinSurFileDatePeriodMap.size() == 0) {
            return null;
        }

        // HashMap iteration order is unspecified, so when several other files conflict, which one
        // is returned is not fixed.
        for (Map.Entry<Long, List<Map<String, Date>>> entry : otherSinSurFileDatePeriodMap.entrySet()) {
            Long sinSurFileBoId = entry.getKey();
            List<Map<String, Date>> otherSinSurFileDatePeriods = entry.getValue();
            List<DynamicObject> otherSinSurBases = sinSurBaseMap.get(sinSurFileBoId);
            if (handleOtherBase(welfareTypeId, otherSinSurFileDatePeriods, otherSinSurBases)) {
                // Returns the first version in that file's list, which need not be the version
                // that overlapped.
                return sinSurFileMap.get(sinSurFileBoId).get(0);
            }
        }
        return null;
    }

    /**
     * Returns true when the other file has a base of this welfare type that is marked insured and
     * whose validity overlaps any of the shared periods. A null base list means the other file has
     * no bases of that type, so the result is false.
     */
    private static boolean handleOtherBase(Long welfareTypeId, List<Map<String, Date>> otherSinSurFileDatePeriods,
                                           List<DynamicObject> otherSinSurBases) {
        if (otherSinSurBases != null) {
            for (DynamicObject otherSinSurBase : otherSinSurBases) {
                if (welfareTypeId.equals(otherSinSurBase.getLong(WELFARE_TYPE + ".id"))) {
                    Date otherSinSurBaseBsed = otherSinSurBase.getDate("bsed");
                    Date otherSinSurBaseBsled = otherSinSurBase.getDate("bsled");
                    if (otherSinSurBase.getBoolean(SinSurFileStdServiceHelper.INSURED)) {
                        for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
                            if (SinSurFileStdServiceHelper.checkTimesHasOverlap(otherSinSurFileDatePeriod.get("bsed"),
                                otherSinSurFileDatePeriod.get("bsled"), otherSinSurBaseBsed, otherSinSurBaseBsled)) {
                                return true;
                            }

                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     *
     * 校验人员在同一福利待遇类别下，是否已在其他社保档案中参保
     *
     * @param sinSurFileDys 社保档案动态对象
     * @return Map: Long：当前社保档案boid、Map<String, DynamicObject>：数据库中已存在类别归属、多地参保的社保档案、社保基数
     */
    public static Map<Long, Map<String, DynamicObject>> validateWelfareTypeInsuredFile(List<DynamicObject> sinSurFileDys) {
        // Null input returns null rather than an empty map, and so does the case at the next early
        // return. Callers must handle both null and an empty map.
        if (sinSurFileDys == null) {
            return null;
        }

        // Only files with sinsurstatus normal take part. Persons whose files all have other
        // statuses are never queried.
        Set<Long> personIndexIds = new HashSet<>(sinSurFileDys.size());
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            if (HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                personIndexIds.add(sinSurFileDy.getLong("personindexid"));
            }
        }

        Map<Long, Map<String, DynamicObject>> results = new HashMap<>(sinSurFileDys.size());
        // Loads every person in one query. For each person, the map holds lists under the keys
        // hcsi_sinsurbase and hcsi_sinsurfile.
        Map<Long, Map<String, List<DynamicObject>>> personIndexSinSurBases = SinSurFileStdImportServiceHelper.queryPersonIndexSinSurBases(personIndexIds, null);
        if (personIndexSinSurBases.size() == 0) {
            return null;
        }

        // 略过对 “单位-个人按同地区多计算结果缴付” 险种在同一地区多个类别归属下参与的互斥校验
        Set<Long> insurTypeIdsAllowedPayInMultipleArea = StandardCfgHelper.filterInsurTypeIdsInMultipleArea();

        // Each input file is checked on its own against all other files of the same person index.
        for (DynamicObject sinSurFileDy : sinSurFileDys) {
            if (!HRStringUtils.equals("normal", sinSurFileDy.getString("sinsurstatus"))) {
                continue;
            }
            long personIndexId = sinSurFileDy.getLong("personindexid");
            long currentSinSurFileBoId = sinSurFileDy.getLong("boid");
            Map<String, List<DynamicObject>> map = personIndexSinSurBases.get(personIndexId);
            if (map != null) {
                List<DynamicObject> allSinSurBases = map.get("hcsi_sinsurbase");
                List<DynamicObject> sinSurFilesTemp = map.get("hcsi_sinsurfile");
                if (sinSurFilesTemp == null || allSinSurBases == null) {
                    continue;
                }

                // Groups the person's file versions by boid, the same way the single-file
                // overloads do.
                Map<Long, List<DynamicObject>> sinSurFileMap = new HashMap<>(sinSurFilesTemp.size());
                for (DynamicObject dynamicObject : sinSurFilesTemp) {
                    List<DynamicObject> sinSurFiles = sinSurFileMap.computeIfAbsent(dynamicObject.getLong("boid"), key -> new ArrayList<>());
                    sinSurFiles.add(dynamicObject);
                }
                // If the person has a single file, no conflict is possible.
                if (sinSurFileMap.size() == 1) {
                    continue;
                }

                Map<Long, List<DynamicObject>> sinSurBaseMap = new HashMap<>(allSinSurBases.size());
                for (DynamicObject dynamicObject : allSinSurBases) {
                    List<DynamicObject> sinSurBases = sinSurBaseMap.computeIfAbsent(dynamicObject.getLong("sinsurfile.id"),
                        key -> new ArrayList<>());
                    sinSurBases.add(dynamicObject);
                }

                // The lookup by boid relies on bases referencing files by boid. A file without
                // bases has no insured type that could conflict.
                List<DynamicObject> currentFileSinSurBases = sinSurBaseMap.get(sinSurFileDy.getLong("boid"));
                if (currentFileSinSurBases == null) {
                    continue;
                }

                // Groups every base of the person, across all files, by welfare type.
                // validateCurrentFileSinSurBase later keeps only the current file's rows from it,
                // and validateOtherFileSinSurBase keeps only the other file's rows.
                Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap = new HashMap<>(currentFileSinSurBases.size());
                for (DynamicObject dynamicObject : allSinSurBases) {
                    List<DynamicObject> sinSurBaseByWelfareType = sinSurBaseByWelfareTypeMap.computeIfAbsent(dynamicObject.getLong("welfaretype.id"),
                        key -> new ArrayList<>());
                    sinSurBaseByWelfareType.add(dynamicObject);
                }

                // key: 福利待遇类别、value: 当前时间范围与社保基数生效时间段的交集
                Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps = new HashMap<>(sinSurBaseByWelfareTypeMap.size());
                // Fills, per welfare type, the periods in which the current file is both valid and
                // insured.
                validateCurrentFileSinSurBase(sinSurFileDy, sinSurBaseByWelfareTypeMap, currentSinSurFileDatePeriodMaps);

                // 略过对 “单位-个人按同地区多计算结果缴付” 险种在同一地区多个类别归属下参与的互斥校验
                currentSinSurFileDatePeriodMaps.keySet().removeAll(insurTypeIdsAllowedPayInMultipleArea);

                // Stops at the first other file that conflicts, so results holds at most one
                // conflict per current file. The current file's own entry is skipped inside the
                // helper.
                for (Map.Entry<Long, List<DynamicObject>> entry : sinSurFileMap.entrySet()) {
                    boolean isMatch = validateCurrentFileInOtherSinSurBase(results, currentSinSurFileBoId, sinSurBaseByWelfareTypeMap,
                        currentSinSurFileDatePeriodMaps, entry);
                    if (isMatch) {
                        break;
                    }
                }
            }
        }
        return results;
    }

    /**
     * For each normal version of the other file and each welfare type the current file is insured
     * for, intersects the version with the current periods. It then looks for an insured base of
     * that type on the other file within those intersections. The first hit is written into
     * results and returns true.
     */
    private static boolean validateCurrentFileInOtherSinSurBase(Map<Long, Map<String, DynamicObject>> results, long currentSinSurFileBoId,
                                                                Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
                                                                Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps,
                                                                Map.Entry<Long, List<DynamicObject>> entry) {
        Long sinSurFileId = entry.getKey();
        // The Long key is unboxed for this comparison, so the ids are compared by value.
        if (sinSurFileId == currentSinSurFileBoId) {
            return false;
        }

        List<DynamicObject> otherSinSurFiles = entry.getValue();
        for (DynamicObject otherSinSurFile : otherSinSurFiles) {
            if (!HRStringUtils.equals("normal", otherSinSurFile.getString("sinsurstatus"))) {
                continue;
            }
            Date otherSinSurFileBsed = otherSinSurFile.getDate("bsed");
            Date otherSinSurFileBsled = otherSinSurFile.getDate("bsled");

            for (Map.Entry<Long, List<Map<String, Date>>> entrySet : currentSinSurFileDatePeriodMaps.entrySet()) {
                Long welfareTypeId = entrySet.getKey();
                // A new list for each welfare type keeps the periods of different types apart.
                List<Map<String, Date>> otherSinSurFileDatePeriods = new ArrayList<>();
                List<Map<String, Date>> currentSinSurFileDatePeriods = entrySet.getValue();
                // 获取其他档案 与 当前档案信息 交叉时间段
                validateOtherFileInOtherSinSurBase(otherSinSurFileBsed, otherSinSurFileBsled, otherSinSurFileDatePeriods,
                    currentSinSurFileDatePeriods);
                // 判断其他档案是否有在存在时间对应的社保基数
                boolean matchStatus = validateOtherFileSinSurBase(results, currentSinSurFileBoId, sinSurBaseByWelfareTypeMap, sinSurFileId,
                    otherSinSurFile, welfareTypeId, otherSinSurFileDatePeriods);
                if (matchStatus) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends to otherSinSurFileDatePeriods the intersection of the other version's range with
     * each current period. Current periods that do not overlap add nothing.
     */
    private static void validateOtherFileInOtherSinSurBase(Date otherSinSurFileBsed, Date otherSinSurFileBsled,
                                                           List<Map<String, Date>> otherSinSurFileDatePeriods,
                                                           List<Map<String, Date>> currentSinSurFileDatePeriods) {
        for (Map<String, Date> currentSinSurFileDatePeriod : currentSinSurFileDatePeriods) {
            Date currentSinSurFileBsed = currentSinSurFileDatePeriod.get("bsed");
            Date currentSinSurFileBsled = currentSinSurFileDatePeriod.get("bsled");
            if (checkTimesHasOverlap(otherSinSurFileBsed, otherSinSurFileBsled, currentSinSurFileBsed, currentSinSurFileBsled)) {
                Map<String, Date> otherSinSurFileDatePeriod = new HashMap<>(currentSinSurFileDatePeriods.size());
                otherSinSurFileDatePeriod.put("bsed", otherSinSurFileBsed.compareTo(currentSinSurFileBsed) < 0 ?
                    currentSinSurFileBsed : otherSinSurFileBsed);
                otherSinSurFileDatePeriod.put("bsled", otherSinSurFileBsled.compareTo(currentSinSurFileBsled) > 0 ?
                    currentSinSurFileBsled : otherSinSurFileBsled);
                otherSinSurFileDatePeriods.add(otherSinSurFileDatePeriod);
            }
        }
    }


    //判断当前时间下是否有 当前档案 不同类别的社保基数
    private static void validateCurrentFileSinSurBase(DynamicObject sinSurFileDy,
            Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap,
            Map<Long, List<Map<String, Date>>> currentSinSurFileDatePeriodMaps) {
        // 获得当前档案生效时间
        Date sinSurFileDyBsed = sinSurFileDy.getDate("bsed");
        // A file without an end date is treated as open to the far-end date.
        Date sinSurFileDyBsled = sinSurFileDy.getDate("bsled");
        if (sinSurFileDyBsled == null) {
            sinSurFileDyBsled = generateBsledDate();
        }
        // 遍历类别对应的社保基数
        for (Map.Entry<Long, List<DynamicObject>> entry : sinSurBaseByWelfareTypeMap.entrySet()) {
            Long welfareTypeId = entry.getKey();
            List<DynamicObject> sinSurBases = entry.getValue();
            for (DynamicObject sinSurBase : sinSurBases) {
                // 获得当前社保基数生效时间
                Date currentSinSurBaseBsed = sinSurBase.getDate("bsed");
                Date currentSinSurBaseBsled = sinSurBase.getDate("bsled");

                // 过滤是否为当前档案的社保基数 && 当前档案社保基数是否参保
                if (sinSurBase.getLong(SIN_SUR_FILE + ".id") != sinSurFileDy.getLong("boid") || !sinSurBase.getBoolean(SinSurFileStdServiceHelper.INSURED)) {
                    // Only the current file's own bases that are marked insured define periods to
                    // check. Bases of other files in the same map are skipped here.
                    continue;
                }
                // 判断当前时间下，当前类别社保基数的时间 是否 与当前档案时间有交集
                if (checkTimesHasOverlap(currentSinSurBaseBsed, currentSinSurBaseBsled, sinSurFileDyBsed, sinSurFileDyBsled)) {
                    // Example: a base from day 10 to day 60 on a file valid from day 20 onward
                    // gives the period day 20 to day 60.
                    Map<String, Date> sinSurFileDatePeriod = new HashMap<>(sinSurBases.size());
                    sinSurFileDatePeriod.put("bsed", currentSinSurBaseBsed.compareTo(sinSurFileDyBsed) < 0 ?
                        sinSurFileDyBsed : currentSinSurBaseBsed);
                    sinSurFileDatePeriod.put("bsled", currentSinSurBaseBsled.compareTo(sinSurFileDyBsled) > 0 ?
                        sinSurFileDyBsled : currentSinSurBaseBsled);
                    // A welfare type with no insured, overlapping base gets no key, so it is never
                    // checked against other files.
                    List<Map<String, Date>> sinSurFileDatePeriods = currentSinSurFileDatePeriodMaps.computeIfAbsent(welfareTypeId, key -> new ArrayList<>());
                    sinSurFileDatePeriods.add(sinSurFileDatePeriod);
                }
            }
        }
    }

    /**
     * Records the first insured base of the given type on the other file that overlaps any
     * intersection. The result maps hcsi_sinsurfile to the other file version and hcsi_sinsurbase
     * to that base, and is stored under the current file's boid.
     */
    private static boolean validateOtherFileSinSurBase(Map<Long, Map<String, DynamicObject>> results, long currentSinSurFileBoId,
                                                       Map<Long, List<DynamicObject>> sinSurBaseByWelfareTypeMap, Long sinSurFileId,
                                                       DynamicObject otherSinSurFile, Long welfareTypeId,
                                                       List<Map<String, Date>> otherSinSurFileDatePeriods) {
        for (Map<String, Date> otherSinSurFileDatePeriod : otherSinSurFileDatePeriods) {
            Date otherSinSurFileBaseBsed = otherSinSurFileDatePeriod.get("bsed");
            Date otherSinSurFileBaseBsled = otherSinSurFileDatePeriod.get("bsled");
            // This list is never null, because the welfare type keys being iterated were derived
            // from sinSurBaseByWelfareTypeMap itself.
            List<DynamicObject> otherSinSurBases = sinSurBaseByWelfareTypeMap.get(welfareTypeId);
            for (DynamicObject otherSinSurBase : otherSinSurBases) {
                // Keeps only the bases that belong to the other file being examined. The Long id
                // is unboxed for the comparison.
                if (otherSinSurBase.getLong(SIN_SUR_FILE + ".id") == sinSurFileId) {
                    Date otherSinSurBaseBsed = otherSinSurBase.getDate("bsed");
                    Date otherSinSurBaseBsled = otherSinSurBase.getDate("bsled");
                    if (otherSinSurBase.getBoolean(SinSurFileStdServiceHelper.INSURED)
                        && checkTimesHasOverlap(otherSinSurFileBaseBsed, otherSinSurFileBaseBsled, otherSinSurBaseBsed, otherSinSurBaseBsled)) {
                        Map<String, DynamicObject> result = new HashMap<>(16);
                        result.put("hcsi_sinsurfile", otherSinSurFile);
                        result.put("hcsi_sinsurbase", otherSinSurBase);
                        results.put(currentSinSurFileBoId, result);
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * 过滤废弃档案
     *
     * @param sinSurFileMap 社保档案
     */
    public static void filterAbandonedSinSurFile(Map<Long, List<DynamicObject>> sinSurFileMap) {
        // Removes a whole boid group as soon as any of its versions has status E. Removal goes
        // through the iterator, so the map can be changed while it is being iterated, and it is
        // changed in place.
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = sinSurFileMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
            List<DynamicObject> value = entry.getValue();
            for (DynamicObject dynamicObject : value) {
                if (HRStringUtils.equals("E", dynamicObject.getString("status"))) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 通过福利发放方和日期查询社保标准
     *
     * @param bsed           开始日期
     * @param welfarePayerId 福利发放方
     * @param orgQFilter     组织过滤条件
     * @return List<DynamicObject> 社保标准
     */
    public static List<DynamicObject> querySinSurStd(Date bsed, Long welfarePayerId, QFilter orgQFilter) {
        // Returns null when no dimension-relation version of the payer is effective on the date,
        // but returns a list, possibly empty, otherwise.
        DynamicObject coandDimRef = queryCoandDimRef(bsed, welfarePayerId);
        if (coandDimRef == null) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection = coandDimRef.getDynamicObjectCollection(MUL_SIN_SUR_STD);
        List<Long> sinSurStdIds = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Collects the ids of the standards referenced by the multi-select field of that
            // relation version.
            sinSurStdIds.add(dynamicObject.getLong("fbasedataid.id"));
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
        QFilter idQFilter = new QFilter("id", "in", sinSurStdIds);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        idQFilter.and(enableQFilter);
        idQFilter.and(statusQFilter);
        // No date filter is applied to the standards themselves. The optional org filter only
        // narrows the result further.
        if (orgQFilter != null) {
            idQFilter.and(orgQFilter);
        }
        DynamicObject[] query = hrBaseServiceHelper.query(BaseDataHisHelper.getSelectProperties("sitbs_sinsurstd"), new QFilter[]{idQFilter});
        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add to it
        // or remove from it.
        return Arrays.asList(query);
    }

    /**
     * 查询维度关联关系版本
     *
     * @param bsed           日期
     * @param welfarePayerId 福利发放方
     * @return DynamicObject 维度关联关系版本
     */
    public static DynamicObject queryCoandDimRef(Date bsed, Long welfarePayerId) {
        // Selects the historical version of the payer's relation whose inclusive range contains
        // the date. This follows the same pattern as querySinSurStdVersion.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter bsedFilter = new QFilter("bsed", "<=", bsed);
        QFilter bsledFilter = new QFilter("bsled", ">=", bsed);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter welfarePayerFilter = new QFilter("welfarepayer", "=", welfarePayerId);
        QFilter versionFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        bsedFilter.and(bsledFilter);
        bsedFilter.and(dataStatusFilter);
        bsedFilter.and(welfarePayerFilter);
        bsedFilter.and(versionFilter);
        return hrBaseServiceHelper.queryOne(BaseDataHisHelper.getSelectProperties("sitbs_coanddimref"), bsedFilter);
    }

    /**
     * 获取福利待遇保险项目截断方式
     *
     * @param welfareTypeId        福利待遇类别id
     * @param insurancePropId      险种属性id
     * @param sinSurStdVersion     社保标准版本信息
     * @return 该险种属性匹配的标准取整规则
     */
    public static String getTruncationCode(Long welfareTypeId, Long insurancePropId, DynamicObject sinSurStdVersion) {
        // Builds the standard result info for this one version on every call. Batch callers can
        // build the map once and use the four-argument overload instead.
        Map<Long, StdResultInfoDTO> stdInfoAndStdDimFromColl = SInsurFileStdHelper.getStdInfoAndStdDimFromColl(Lists.newArrayList(sinSurStdVersion));
        return getTruncationCode(welfareTypeId, insurancePropId, sinSurStdVersion, stdInfoAndStdDimFromColl);
    }

    /**
     * 获取福利待遇保险项目截断方式
     *
     * @param welfareTypeId                 福利待遇类别id
     * @param insurancePropId               险种属性id
     * @param sinSurStdVersion              社保标准版本信息
     * @param stdInfoAndStdDimFromColl      标准版本id对应的标准结果信息
     * @return 该险种属性匹配的标准取整规则
     */
    public static String getTruncationCode(Long welfareTypeId, Long insurancePropId, DynamicObject sinSurStdVersion,
                                           Map<Long, StdResultInfoDTO> stdInfoAndStdDimFromColl) {
        if (stdInfoAndStdDimFromColl != null) {
            // Result info is keyed by the standard version id, not by boid.
            StdResultInfoDTO stdResultInfoDTO = stdInfoAndStdDimFromColl.get(sinSurStdVersion.getLong("id"));
            if (stdResultInfoDTO != null) {
                for (StdResultInfoDTO.StdInsurTypeResultInfoDTO stdInsurTypeResultInfoDTO : stdResultInfoDTO.getStdInsurTypeResultInfoDTOS()) {
                    Long insurTypeId = stdInsurTypeResultInfoDTO.getInsurTypeId();
                    // 福利待遇id此时对应的险种id
                    if (welfareTypeId.equals(insurTypeId)) {
                        List<StdResultInfoDTO.StdDimRsInfo> stdDimRsInfos = stdInsurTypeResultInfoDTO.getStdDimRsInfos();
                        if (stdDimRsInfos.size() > 0) {
                            // Only the first dimension result of the type is consulted. Other
                            // dimension results are ignored.
                            StdResultInfoDTO.StdDimRsInfo stdDimRsInfo = stdDimRsInfos.get(0);
                            List<StdInsuranceItemDTO> stdInsuranceItemDTOs = stdDimRsInfo.getStdInsuranceItemDTOs();
                            for (StdInsuranceItemDTO stdInsuranceItemDTO : stdInsuranceItemDTOs) {
                                Long insurPropId = stdInsuranceItemDTO.getInsurPropId();
                                // 险种属性匹配时取该保险项目的取整规则
                                if (insurancePropId.equals(insurPropId)) {
                                    // The first item with the matching property wins. Null is
                                    // returned when the info, the type or the property is missing.
                                    return stdInsuranceItemDTO.getRoundType();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 查询福利类别对应险种属性是否勾选
     *
     * @param welfareTypeIds     福利待遇类别 列表
     * @param insuranceTypeAttrs 险种属性
     * @return Map<Long, Map < Long, Boolean>> Map<福利待遇, Map<险种属性, true:勾选/false:未勾选>>
     */
    public static Map<Long, Map<Long, Boolean>> queryInsuranceTypeAttrSetting(Collection<Long> welfareTypeIds, Collection<Long> insuranceTypeAttrs) {
        // Pre-fills every requested type and attribute pair with false, so the result has a
        // complete grid even for types with no configuration.
        Map<Long, Map<Long, Boolean>> result = new HashMap<>(welfareTypeIds.size());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstdcfg");
        for (Long welfareTypeId : welfareTypeIds) {
            Map<Long, Boolean> map = new HashMap<>(insuranceTypeAttrs.size());
            for (Long insuranceTypeAttrId : insuranceTypeAttrs) {
                map.put(insuranceTypeAttrId, false);
            }
            result.put(welfareTypeId, map);
        }
        QFilter inSurTypeQFilter = new QFilter("insurtype", "in", welfareTypeIds);
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        QFilter statusQFilter = new QFilter("status", "=", "C");
        QFilter currentQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        inSurTypeQFilter.and(enableQFilter);
        inSurTypeQFilter.and(statusQFilter);
        inSurTypeQFilter.and(currentQFilter);
        // Reads only current, enabled configuration rows with status C. An attribute becomes true
        // when any entry line's insurance item carries that insurancetypeattr id.
        DynamicObject[] sinSurStdCfgDynamicObjects = hrBaseServiceHelper.query("rentryentity.insuritem,insurtype", new QFilter[]{inSurTypeQFilter});
        for (DynamicObject sinSurStdCfgDynamicObject : sinSurStdCfgDynamicObjects) {
            Long welfareTypeId = sinSurStdCfgDynamicObject.getLong("insurtype.id");
            // This is never null here, because the query filtered insurtype by the same
            // welfareTypeIds used to pre-fill result.
            Map<Long, Boolean> insuranceTypeAttrMap = result.get(welfareTypeId);
            DynamicObjectCollection rentryentity = sinSurStdCfgDynamicObject.getDynamicObjectCollection("rentryentity");
            for (DynamicObject dynamicObject : rentryentity) {
                DynamicObject insuranceItem = dynamicObject.getDynamicObject("insuritem");
                // Attributes that were not requested are ignored. Example: for types {A} and
                // attributes {1010, 1020}, a config of A with an item whose attribute is 1010
                // gives {A: {1010: true, 1020: false}}.
                if (insuranceTypeAttrMap.containsKey(insuranceItem.getLong("insurancetypeattr.id"))) {
                    insuranceTypeAttrMap.put(insuranceItem.getLong("insurancetypeattr.id"), true);
                }
            }
        }
        return result;
    }

    /**
     * 查询档案引用的标准的标准项
     *
     * @param sinSurFileVersion 社保档案版本
     * @param sinSurStdVid      社保标准版本id
     * @param bsed              起始时间
     * @return Map<Long, Map < Long, Map < String, Object>>> key：档案版本id | value：Map<福利待遇, Map<险种属性, 引用的险种属性值>>
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(DynamicObject sinSurFileVersion,
                                                                                           Long sinSurStdVid, Date bsed) {
        // A null or negative standard version id yields an empty map. Zero is passed on to the
        // query.
        if (sinSurStdVid == null || sinSurStdVid.compareTo(0L) < 0) {
            return Collections.emptyMap();
        }

        // Mirrors the batch overload's input: one file boid mapped to its standard version id.
        Map<Long, Long> sinsurFileBoidAndRefStdVIdMap = new HashMap<>();
        sinsurFileBoidAndRefStdVIdMap.put(sinSurFileVersion.getLong("boid"), sinSurStdVid);

        List<HrpiPersonInfoDTO> hrpiPersonInfoDTOs = new ArrayList<>();
        long sinSurFileVId = sinSurFileVersion.getLong("id");
        // Fills the DTO from the version's columns; these are the ones querySinSurFile selects.
        HrpiPersonInfoDTO hrpiPersonInfoDTO = new HrpiPersonInfoDTO();
        hrpiPersonInfoDTO.setSinsurFileVId(sinSurFileVId);
        hrpiPersonInfoDTO.setPersonHrId(sinSurFileVersion.getLong("person.id"));
        hrpiPersonInfoDTO.setEmployeeId(sinSurFileVersion.getLong("employee.id"));
        hrpiPersonInfoDTO.setDepempId(sinSurFileVersion.getLong("depemp.id"));
        hrpiPersonInfoDTO.setAdminorgId(sinSurFileVersion.getLong("adminorg.id"));
        hrpiPersonInfoDTO.setSinsurFileBoId(sinSurFileVersion.getLong("boid"));
        hrpiPersonInfoDTOs.add(hrpiPersonInfoDTO);
        return querySinsurFileRefStandardItem(hrpiPersonInfoDTOs, sinsurFileBoidAndRefStdVIdMap, bsed);
    }

    /**
     * 查询档案引用的标准的标准项
     *
     * @param hrpiPersonInfoDTOs        人员信息
     * @param sinsurFileBoidAndRefStdVIdMap   档案boid和标准版本ID的Map
     * @param bsed                      生效日期
     * @return Map<档案版本ID, Map<福利待遇, Map<险种属性, 引用的险种属性值>>>
     */
    public static Map<Long, Map<Long, Map<String, Object>>> querySinsurFileRefStandardItem(Collection<HrpiPersonInfoDTO> hrpiPersonInfoDTOs,
                                                                                           Map<Long, Long> sinsurFileBoidAndRefStdVIdMap, Date bsed) {
        // A fresh copy on each call, so it can be iterated without affecting other callers.
        Map<String, Long> attrKeyAndIdBiMap = getAttrKeyAndIdMap();
        Map<Long, Map<Long, Map<String, Object>>> sinSurFileInsurTypeMap = new HashMap<>(16);
        // The helper's result is keyed by file version id, and its inner maps hold the standard
        // items for that version.
        Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap = SInsurFileStdHelper.querySinsurFileRefStandardItem(hrpiPersonInfoDTOs, sinsurFileBoidAndRefStdVIdMap, bsed);
        for (Map.Entry<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMapEntry : sinsurFileAndInsuranceItemMap.entrySet()) {
            Long sinSurFileVid = sinsurFileAndInsuranceItemMapEntry.getKey();
            Map<Long, StdInsuranceItemDTO> sinsurFileAndInsuranceItemMapEntryValue = sinsurFileAndInsuranceItemMapEntry.getValue();
            Map<Long, Map<String, Object>> insurTypeMap = new HashMap<>(sinsurFileAndInsuranceItemMapEntryValue.size());
            for (Map.Entry<Long, StdInsuranceItemDTO> entry : sinsurFileAndInsuranceItemMapEntryValue.entrySet()) {
                StdInsuranceItemDTO value = entry.getValue();
                Long insurTypeId = value.getInsurTypeId();
                Long insurPropId = value.getInsurPropId();
                // The inner map is created before the keep check, so a type can end up mapped to
                // an empty map when all its items are dropped.
                Map<String, Object> map = insurTypeMap.computeIfAbsent(insurTypeId, key -> new HashMap<>());
                // Items are kept when the version id is positive or when the item has no error.
                // For a non-positive id, items that carry an error message are dropped.
                if (sinSurFileVid > 0 || value.getErrMsg() == null) {
                    if (value.valueTypeIsRoundType()) {
                        // Round-type items store their rule and its error under fixed keys instead
                        // of a property key.
                        map.put(ROUND_TYPE, value.getRoundType());
                        map.put(ROUND_TYPE_ERR_MSG, value.getErrMsg());
                    } else {
                        // Scans every key for the item's property id. If several keys share an id,
                        // each of them receives the value.
                        attrKeyAndIdBiMap.forEach((key, id) -> {
                            if (id.equals(insurPropId)) {
                                Object val;
                                boolean isProportion = InsurTypeAttrEnum.PAY_PROPORTION_OF_EMPLOYEE.getId().equals(id)
                                    || InsurTypeAttrEnum.PAY_PROPORTION_OF_COMPANY.getId().equals(id);
                                if (isProportion && value.getItemValue() != null) {
                                    // 比例需要计算百分比
                                    int scale = value.getScale() > 2 ? value.getScale() - 2 : 0;
                                    BigDecimal multiplyVal = value.getItemValue().multiply(new BigDecimal(100));
                                    val = multiplyVal.setScale(scale, BigDecimal.ROUND_UNNECESSARY);
                                } else {
                                    val = value.valueTypeIsRoundType() ? value.getRoundType() : value.getItemValue();
                                }
                                map.put(key, val);
                                // The error is stored under errMsg followed by the property id, so
                                // errors of different properties do not overwrite each other.
                                map.put(ERR_MSG + insurPropId, value.getErrMsg());
                            }
                        });
                    }
                }
            }
            sinSurFileInsurTypeMap.put(sinSurFileVid, insurTypeMap);
        }
        return sinSurFileInsurTypeMap;
    }

    public static Map<String, Long> getAttrKeyAndIdMap() {
        // Copies into a LinkedHashMap so the enum's order is kept and the limit keys come after
        // it. putAll replaces the value of any key that is already present.
        Map<String, Long> attrKeyAndIdBiMap = new LinkedHashMap<>(InsurTypeAttrEnum.getAttrKeyAndIdBiMap());
        attrKeyAndIdBiMap.putAll(SYSTEM_WELFARE_TYPE_MAP);
        return attrKeyAndIdBiMap;
    }

    /**
     * 复制社保基数档案数据
     * @param hrBaseServiceHelper       HRBaseServiceHelper
     * @param sourceDataEntity          社保基数档案版本信息
     */
    public static DynamicObject createChangedDynamicObject(HRBaseServiceHelper hrBaseServiceHelper, DynamicObject sourceDataEntity) {
        // setAllField skips boid, so it is set back here to make the copy a record of the same
        // business object. Id, dates, description and entries are left for the caller.
        DynamicObject sinSurFileStd = setAllField(sourceDataEntity, hrBaseServiceHelper);
        sinSurFileStd.set("boid", sourceDataEntity.getLong("boid"));
        return sinSurFileStd;
    }

    /**
     * 创建社保基数新动态对象
     * @param hrBaseServiceHelper      HRBaseServiceHelper
     * @param sourceDataEntity         档案社保基数
     * @param dynamicObject            社保基数动态对象
     * @return DynamicObject           社保基数动态对象
     */
    public static DynamicObject createNewSinSurBase(HRBaseServiceHelper hrBaseServiceHelper, DynamicObject sourceDataEntity,
                                                   DynamicObject dynamicObject, Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // Takes the standard and the file from the file-standard row and the dates, welfare type,
        // insured flag and description from the entry row.
        DynamicObject sinSurBase = hrBaseServiceHelper.generateEmptyDynamicObject();
        sinSurBase.set(SIN_SUR_STD, sourceDataEntity.get(SIN_SUR_STD));
        sinSurBase.set(SIN_SUR_FILE, sourceDataEntity.get(SIN_SUR_FILE));
        sinSurBase.set("sinsurfilestd", sourceDataEntity);
        sinSurBase.set("bsed", dynamicObject.get(ENTRY_BSED));
        sinSurBase.set("bsled", dynamicObject.get(ENTRY_BSLED));
        // Loads the welfare type with one query per call.
        sinSurBase.set(WELFARE_TYPE, getWelfareType(dynamicObject.getLong(WELFARE_TYPE_ID)));
        sinSurBase.set(INSURED, dynamicObject.get(INSURED));
        sinSurBase.set("description", dynamicObject.get(ENTRY_DESCRIPTION));
        // createEntry appends to sinSurBase's own entry collection, and that same collection is
        // set back here.
        DynamicObjectCollection sinSurBaseEntries = createEntry(sinSurBase, dynamicObject, hrBaseServiceHelper, insuranceItemMap);
        sinSurBase.set("entryentity", sinSurBaseEntries);
        return sinSurBase;
    }

    /**
     * 复制所有字段
     *
     * @param hrBaseServiceHelper       HRBaseServiceHelper
     * @param sourceDataEntity          dynamicObject
     */
    public static DynamicObject setAllField(DynamicObject sourceDataEntity, HRBaseServiceHelper hrBaseServiceHelper) {
        // Copies every property except id, masterid, description, bsed, bsled, multilanguagetext,
        // names ending in _id, boid, datastatus and entry collections. The copy therefore has no
        // identity, dates or entries of its own.
        DynamicObject dynamicObject = hrBaseServiceHelper.generateEmptyDynamicObject();
        DataEntityPropertyCollection collection = sourceDataEntity.getDataEntityType().getProperties();
        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            if (!HRStringUtils.equals(propertyName, "id") && !HRStringUtils.equals(propertyName, "masterid")
                    && !HRStringUtils.equals(propertyName, "description") && !HRStringUtils.equals(propertyName, "bsed")
                    && !HRStringUtils.equals(propertyName, "bsled") && !HRStringUtils.equals(propertyName, "multilanguagetext")
                    && !propertyName.endsWith("_id") && !HRStringUtils.equals(propertyName, "boid")
                    && !HRStringUtils.equals(propertyName, "datastatus")
                    && !(entityProperty instanceof EntryProp)) {
                // Each copied value is set on the new object under the same property name.
                dynamicObject.set(propertyName, sourceDataEntity.get(propertyName));
            }
        });
        return dynamicObject;
    }

    /**
     * 获取福利待遇类别
     *
     * @param pkValue welfareTypeId
     */
    public static DynamicObject getWelfareType(Long pkValue) {
        // Loads the whole welfare type row by its primary key.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        return hrBaseServiceHelper.queryOne(pkValue);
    }

    /**
     * 创建社保基数档案个人信息明细
     *
     * @param sinSurBase            社保基数档案版本信息
     * @param dynamicObject         社保基数档案信息
     * @param hrBaseServiceHelper   HRBaseServiceHelper
     * @return 社保基数档案个人信息明细
     */
    public static DynamicObjectCollection createEntry(DynamicObject sinSurBase, DynamicObject dynamicObject, HRBaseServiceHelper hrBaseServiceHelper,
                                                      Map<Long, Map<Long, DynamicObject>> insuranceItemMap) {
        // Appends to the collection that already exists on sinSurBase, so a second call on the
        // same object adds the entries again.
        DynamicObjectCollection dynamicObjectCollection = sinSurBase.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, Long> mapEntry : FILED_INSURANCE_TYPE_ATTR_MAP.entrySet()) {
            DynamicObject sinSurBaseEntry = hrBaseServiceHelper.generateEmptyEntryDynamicObject("entryentity");
            // If the welfare type is missing from insuranceItemMap, the insurance item stays
            // unset, but the property id and the value are still written.
            Map<Long, DynamicObject> map = insuranceItemMap.get(dynamicObject.getLong(WELFARE_TYPE_ID));
            if (map != null) {
                sinSurBaseEntry.set(INSURANCE_ITEM, map.get(mapEntry.getValue()));
            }
            sinSurBaseEntry.set(INSURANCE_PROP, mapEntry.getValue());
            // The value is read from the row field named by the map key, for example
            // personalcontribution.
            sinSurBaseEntry.set(NUM_VALUE, dynamicObject.get(mapEntry.getKey()));
            dynamicObjectCollection.add(sinSurBaseEntry);
        }

        return dynamicObjectCollection;
    }

    /**
     * 校验固定起始时间与dyna时间是否有交叉
     *
     * @param dynaStartTime dyna起始时间
     * @param dynaEndTime   dyna结束时间
     * @param fixedStartTime 固定起始时间
     * @param fixedEndTime  固定结束时间
     */
    public static Boolean checkTimesHasOverlap(Date dynaStartTime, Date dynaEndTime, Date fixedStartTime, Date fixedEndTime) {
        // Both ends are inclusive. Example: day 1 to day 31 and day 31 to day 60 overlap, because
        // 31 >= 31 and 1 <= 60. The arguments must be non-null, because getTime() is called on
        // each of them.
        return dynaEndTime.getTime() >= fixedStartTime.getTime() && dynaStartTime.getTime() <= fixedEndTime.getTime();
    }

    /**
     * 生成最大日期值
     */
    public static Date generateBsledDate() {
        // Returns the fixed end date parsed from the literal. If parsing fails, the error is
        // logged and null is returned.
        Date entryBsledDate;
        try {
            entryBsledDate = HRDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException e) {
            entryBsledDate = null;
            LOGGER.error("日期转换失败", e);
        }
        return entryBsledDate;
    }

    /**
     * 社保基数档案变更档案
     *
     * @param hisChangeDynamicObject 历史社保基数档案
     */
    public static OperationResult hisChangeSinSurBase(List<DynamicObject> hisChangeDynamicObject) {
        // An empty list returns null rather than an OperationResult, so callers must check for
        // null.
        if (hisChangeDynamicObject.size() <= 0) {
            return null;
        }
        // The array is sized to the list, so toArray fills it and returns it.
        DynamicObject[] arraySinSurBase = new DynamicObject[hisChangeDynamicObject.size()];
        return hisChangeSinSurBase(hisChangeDynamicObject.toArray(arraySinSurBase));
    }

    /**
     * 社保基数档案变更档案
     *
     * @param dynamicObjects 历史社保基数档案
     */
    public static OperationResult hisChangeSinSurBase(DynamicObject[] dynamicObjects) {
        // Runs the saveafteraudit operation locally on all objects in one call. The option is
        // first passed through SinsurFileServiceHelper.ignoreSpecialOpCheck with false.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        SinsurFileServiceHelper.ignoreSpecialOpCheck(operateOption, false);
        return opImpl.localInvokeOperation("saveafteraudit", dynamicObjects, operateOption);
    }

    /**
     * 根据起始日期比较区间，得到版本数据
     * @param bsed 日期
     * @param sinSurFileStdVersions 社保基数档案版本
     */
    public static DynamicObject getSourceVersion(Date bsed, List<DynamicObject> sinSurFileStdVersions) {
        // Returns the first version, in list order, that either starts after the date or contains
        // it, with bsled treated as exclusive. Example: for versions [10, 20] and [21, 30], date 5
        // picks the first, 25 picks the second, 20 also picks the second, and 40 gives null.
        DynamicObject currentSinSurFileStdVersion = null;
        for (DynamicObject sinSurFileStdVersion : sinSurFileStdVersions) {
            Date sinSurFileStdVersionBsed = sinSurFileStdVersion.getDate("bsed");
            Date sinSurFileStdVersionBsled = sinSurFileStdVersion.getDate("bsled");
            if (bsed.before(sinSurFileStdVersionBsed)) {
                currentSinSurFileStdVersion = sinSurFileStdVersion;
                break;
            } else if (bsed.compareTo(sinSurFileStdVersionBsed) >= 0 && bsed.before(sinSurFileStdVersionBsled)) {
                currentSinSurFileStdVersion = sinSurFileStdVersion;
                break;
            }
        }
        return currentSinSurFileStdVersion;
    }

    /**
     * 查询参保地 id
     *
     * @param welfarePayerIds 福利发放方id
     * @return Map<Long, Long> Map<福利发放方id, 参保地id>
     */
    public static Map<Long, Long> queryPlaceOfWelfareIds(Set<Long> welfarePayerIds) {
        // Payers that are not found are simply absent from the returned map.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject[] placeofwelfares = hrBaseServiceHelper.query("placeofwelfare", new QFilter[]{new QFilter("id", "in", welfarePayerIds)});
        Map<Long, Long> placeOfWelfareIds = new HashMap<>(placeofwelfares.length);
        for (DynamicObject welfarePayer : placeofwelfares) {
            placeOfWelfareIds.put(welfarePayer.getLong("id"), welfarePayer.getLong("placeofwelfare.id"));
        }
        return placeOfWelfareIds;
    }

    /**
     * 查询福利发放方对应的历史维度关联关系
     *
     * @param welfarePayerIds 福利发放方
     * @return Map<Long, List<DynamicObject>> key：福利发放方 | value：维度关联关系历史版本
     */
    public static Map<Long, List<DynamicObject>> queryWelfarePayerSinSurStd(Set<Long> welfarePayerIds) {
        // Groups the historical relation versions (iscurrentversion false) by payer. A payer
        // without any has no key.
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter qFilter = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SITBaseConstants.getEffectStatus());
        QFilter welfarePayerFilter = new QFilter("welfarepayer", "in", welfarePayerIds);
        DynamicObject[] query = hrBaseServiceHelper.query("bsed,bsled,welfarepayer,mulsinsurstd", new QFilter[]{qFilter, dataStatusFilter, welfarePayerFilter});
        for (DynamicObject dynamicObject : query) {
            List<DynamicObject> dynamicObjects = result.computeIfAbsent(dynamicObject.getLong("welfarepayer.id"), key -> new ArrayList<>());
            dynamicObjects.add(dynamicObject);
        }
        return result;
    }

    /**
     * 解析事件，返回社保基数档案明细数据
     * @param changeSinSurFileBaseEntDto      福利待遇类别对应的档案明细
     * @param welfareTypeId                   福利待遇类别id
     * @param insured                         是否参保
     * @param insurancePropId                 险种属性id
     * @param welfareTypeInsuranceTypeAttrMap 福利待遇类别对应险种属性是否勾选
     * @return 险种属性值
     */
    public static String parseSinSurFileBaseEntEvent(Map<Long, SinSurFileBaseEntDto> changeSinSurFileBaseEntDto, long welfareTypeId, boolean insured,
                                                     Long insurancePropId, Map<Long, Map<Long, Boolean>> welfareTypeInsuranceTypeAttrMap) {
        // Stays null unless the base is insured and the event map is present.
        String contribution = null;
        if (insured && changeSinSurFileBaseEntDto != null) {
            // Expects the event map to hold an entry for this welfare type.
            SinSurFileBaseEntDto sinSurFileBaseEntDto = changeSinSurFileBaseEntDto.get(welfareTypeId);
            List<InsuranceItemDto> insuranceItemDtos = sinSurFileBaseEntDto.getInsuranceItemDtos();
            if (insuranceItemDtos != null) {
                Map<Long, Boolean> insuranceTypeAttrMap = welfareTypeInsuranceTypeAttrMap.get(welfareTypeId);
                for (InsuranceItemDto insuranceItemDto : insuranceItemDtos) {
                    // Takes an item only when the attribute is configured for the type and its
                    // property id matches. There is no break, so the last matching item wins.
                    if (insuranceTypeAttrMap.get(insurancePropId) && insurancePropId.equals(insuranceItemDto.getInsurancePropId())) {
                        contribution = insuranceItemDto.getInsurancePropValue();
                    }
                }
            }
        }
        return contribution;
    }

    /**
     * 新增社保基数档案账套属性
     *
     * @param sinSurFileBaseAddAttributeEvent 社保基数档案账套属性信息
     */
    public static void addAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        // Builds a proxy from the default service, the SDK interface and the extension key, then
        // passes the event to callReplaceIfPresent. The lambda returns null only because the call
        // expects a return value.
        HRPluginProxy<ISinSurFileBaseAddAttributeService> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseAddAttributeService(),
                ISinSurFileBaseAddAttributeService.class, "kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseAddAttributeService#addAttribute", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.addAttribute(sinSurFileBaseAddAttributeEvent);
            return null;
        });
    }

    /**
     * 导入社保基数档案账套属性
     *
     * @param sinSurFileBaseAddAttributeEvent 社保基数档案账套属性信息
     */
    public static void addImportAttribute(SinSurFileBaseAddAttributeEvent sinSurFileBaseAddAttributeEvent) {
        // Follows the same proxy pattern for the import path, with its own default service and
        // extension key.
        HRPluginProxy<ISinSurFileBaseImportAddAttributeService> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseImportAddAttributeService(),
                ISinSurFileBaseImportAddAttributeService.class, "kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseImportAddAttributeService#addImportAttribute", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.addImportAttribute(sinSurFileBaseAddAttributeEvent);
            return null;
        });
    }

    /**
     * 页面关联设值
     *
     * @param sinSurFileBaseAddPageAttributeEvent 社保基数档案账套属性信息
     */
    public static void tableValueSetterAddAttribute(SinSurFileBaseAddPageAttributeEvent sinSurFileBaseAddPageAttributeEvent) {
        // Follows the same proxy pattern for setting values on the form page, using the form
        // plugin interface.
        HRPluginProxy<ISinSurFileBaseAddAttributePlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseAddAttributePlugin(),
                ISinSurFileBaseAddAttributePlugin.class, "kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseAddAttributePlugin#addAttribute", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.addAttribute(sinSurFileBaseAddPageAttributeEvent);
            return null;
        });
    }

    /**
     * 导入添加excel字段
     * @param sinSurFileBaseImportAddExcelColumnEvent 导入添加excel列事件
     */
    public static void addExcelColumn(SinSurFileBaseImportAddExcelColumnEvent sinSurFileBaseImportAddExcelColumnEvent) {
        // Follows the same proxy pattern so the import template can gain extra Excel columns.
        HRPluginProxy<ISinSurFileBaseImportAddExcelColumnPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseImportAddExcelColumnPlugin(),
                ISinSurFileBaseImportAddExcelColumnPlugin.class, "kd.sdk.sit.hcsi.formplugin.sinsurfilebase.ISinSurFileBaseImportAddExcelColumnPlugin#addExcelColumn", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.addExcelColumn(sinSurFileBaseImportAddExcelColumnEvent);
            return null;
        });
    }

    /**
     * 判断社保基数档案是否存在更新
     * @param sinSurFileBaseHisChangeEvent 档案信息
     */
    public static void isChange(SinSurFileBaseHisChangeEvent sinSurFileBaseHisChangeEvent) {
        // Follows the same proxy pattern. Any change result is written into the event object,
        // since nothing is returned.
        HRPluginProxy<ISinSurFileBaseHisChangeService> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseHisChangeService(),
                ISinSurFileBaseHisChangeService.class, "kd.sdk.sit.hcsi.oppplugin.sinsurfilebase.ISinSurFileBaseHisChangeService#isChange", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.isChange(sinSurFileBaseHisChangeEvent);
            return null;
        });
    }

    /**
     * 社保基数档案的挂接项设值
     * @param sinSurFileBaseReplaceNumValueEvents 档案信息
     */
    public static void replaceSinSurBaseNumValue(SinSurFileBaseReplaceNumValueEvent sinSurFileBaseReplaceNumValueEvents) {
        // Follows the same proxy pattern. The replaced numeric values travel back through the
        // event object passed in.
        HRPluginProxy<ISinSurFileBaseReplaceNumValueService> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultSinSurFileBaseReplaceNumValueService(),
                ISinSurFileBaseReplaceNumValueService.class, "kd.sdk.sit.hcsi.service.sinsurfilebase.ISinSurFileBaseReplaceNumValueService#replaceSinSurBaseNumValue", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.replaceSinSurBaseNumValue(sinSurFileBaseReplaceNumValueEvents);
            return null;
        });
    }
}
