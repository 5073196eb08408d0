/*
 * Shared base for calculation services started by remote call. checkDataForBase narrows the
 * requested periods, insured companies and welfare types through SocialInsuranceCalFilterHelper,
 * writing notices into apiResult. Only when calType is "1" does it run checkCert before building
 * the period/company task table. checkCert fills periodIdAndCompanyIdToHisFileMap with history
 * files per period and company, which the later task filtering and the subclasses read.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;

/**
 * 通过rpc调用计算重置的抽象实现类
 *
 */
public abstract class AbsCalServiceForRpc extends AbsCalService {

    public AbsCalServiceForRpc(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        super(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
    }

    /**
     * 检查各基础数据是否有效，校验的基础数据不包括EL计算任务数据
     *
     * @param periodIdAndInfoMap        台帐期间Id与数据包的Map
     * @param insuredCompanyIdAndInfoMap 参保单位Id与数据包的Map
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        // 过滤或添加台帐期间的状态提示
        SocialInsuranceCalFilterHelper.filterValidPeriods(calType, periodIds, periodIdAndInfoMap, apiResult);

        // 过滤或添加参保单位的状态提示
        SocialInsuranceCalFilterHelper.filterValidInsuredCompanies(this.calType, this.insuredCompanyIds, insuredCompanyIdAndInfoMap, this.apiResult);

        // 过滤或添加需要从参保单位中获取的福利类别的状态提示
        SocialInsuranceCalFilterHelper.filterValidWelfareTypes(this.calType, extendParams, periodIds, this.insuredCompanyIds, this.apiResult);

        // 调用证书服务，校验证书，如果失败则返回空集合
        log.info("start checkCert");
        // Only calType "1" is certificate-checked; when checkCert reports a failure the method
        // stops at once with an empty set and no task table is built.
        if ("1".equals(calType) && checkCert(periodIdAndInfoMap)) {
            return new HashSet<>(0);
        }
        // This step runs only when the certificate check was skipped or passed, and it fills
        // periodIdAndCompanyIdTaskDyTable, which subclasses then narrow further.
        SocialInsuranceCalFilterHelper.filterPeriodAndCompanyForTask(periodIdAndInfoMap, insuredCompanyIdAndInfoMap, this.periodIdAndCompanyIdTaskDyTable, this.periodIdAndCompanyIdToHisFileMap,
                this.calType, this.apiResult, (Set<Long>) this.extendParams.get("welfaretype"), this.extendParams);
        // The success path returns null, not an empty set.
        return null;
    }

    /**
     * Returns true on the first insured company whose current files fail the certificate check;
     * returns false after every period and company has been checked or skipped.
     */
    public boolean checkCert(Map<Long, DynamicObject> periodIdAndInfoMap) {
        SocialCalCertService certService = new SocialCalCertService();
        // 1.根据台账期间和社保参保单位Id，生成无守卫的列表
        Table<Long, Long, List<DynamicObject>> tmpPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
        // Every period/company pair is pre-filled with an empty list, so on failure the error can
        // be recorded against all requested pairs, not only the failing one.
        for (Long periodId : periodIds) {
            for (Long insuredCompanyId : insuredCompanyIds) {
                tmpPeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));
            }
        }
        // The file ids from the remote call are fetched once and reused for every period.
        Collection<Long> sinSurFileIds = getSinsurFileFromRpc();
        for (Long periodId : periodIds) {
            DynamicObject period = periodIdAndInfoMap.get(periodId);
            // 获取当前档案 2. 查询我们档案sinsurfilev的所有关键字段
            boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
            String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";
            // Files are looked up as of the end date of each period, so the same file ids can give
            // different current files in different periods.
            Date periodEndDate = SocialInsuranceCalHelper.getDayDate(period.getDate("enddate"));
            // 获取历史档案 2. 查询我们档案sinsurfilev的所有关键字段
            List<DynamicObject> allHisFileList = new ArrayList<>(10);
            // getCurrentFiles both returns the current files and fills allHisFileList with the
            // history files.
            DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(sinSurFileIds, periodEndDate, insuredCompanyIds, allHisFileList, calType);

            validateExtendSinSurFileIdExist(sinSurFileIds, periodId, currentFileArray);

            // Current and history files are grouped by welfare payer id; this is the theory payer
            // field or the plain payer field, depending on isDependonOnTheoryPayer.
            Map<Long, List<DynamicObject>> currentFileMap = Arrays.stream(currentFileArray).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));
            Map<Long, List<DynamicObject>> hisFileMap = allHisFileList.stream().collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));
            for (Long insuredCompanyId : insuredCompanyIds) {
                List<DynamicObject> currentFileList = currentFileMap.get(insuredCompanyId);
                List<DynamicObject> hisFileList = hisFileMap.get(insuredCompanyId);
                // A company with no current file in this period is skipped, so it gets no
                // certificate check and no entry in the history file map.
                if (CollectionUtils.isEmpty(currentFileList)) {
                    continue;
                }
                // 3. 调用证书服务，查看当前档案是否校验成功
                boolean isCertInvalid = !certService.checkCert(currentFileList.toArray(new DynamicObject[currentFileList.size()]), "hcsi_sinsurtask");
                // 4. 如果校验失败，记录当前档案中涉及到的到台帐期间
                if (isCertInvalid) {
                    // 校验失败，添加至table中
                    SocialInsuranceCalFilterHelper.checkCertValid(tmpPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                    return true;
                }
                // 如果校验成功,生成可计算的Table
                Table<Long, Long, List<DynamicObject>> singlePeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
                singlePeriodIdAndCompanyIdTaskDyTable.put(periodId, insuredCompanyId, new ArrayList<>(0));

                // A passing check also reports the service's result message, but only against this
                // single period/company cell.
                SocialInsuranceCalFilterHelper.checkCertValid(singlePeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
                // 获取历史档案 2. 查询我们档案sinsurfilev的所有关键字段,也需要缓存
                periodIdAndCompanyIdToHisFileMap.put(periodId, insuredCompanyId, hisFileList);
            }
        }
        return false;
    }
}
