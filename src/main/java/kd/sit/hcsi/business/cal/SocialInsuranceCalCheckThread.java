/*
 * Runs in the background for one social insurance period and a set of welfare payers: it checks
 * the certificates of current files, creates one calculation task per payer that has files and
 * standards, then launches calculation over the created tasks. Progress and results go back to the
 * caller through a shared app cache, which holds the success and fail counters, the merged
 * certificate result, the task totals and the created task ids. Call setExtendTaskDy before run if
 * an extension object is wanted, because start reads it when it builds each task. If any payer
 * group fails the certificate check, start stops before creating tasks.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialCalCertService;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.hcsi.common.vo.LaunchCalculateVo;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * @description: 异步检查参与计算的档案并发起计算
 */
public class SocialInsuranceCalCheckThread implements Runnable {
    private final Long sinsurPeriodId;

    /**
     * Holds the row that getValidPeriodMap returns for sinsurPeriodId, or null when that map has
     * no entry; start reads its end date and name.
     */
    private final DynamicObject sinsurPeriod;

    private final Set<Long> welfarePayerIdSet;

    private final Set<Long> welfareTypeIdSet;
    /**
     * Shared with the launching side: start reads "pageId" from it, and updateProgress adds onto
     * the existing "successCount" and "failCount" entries, so those keys must already be present
     * before run.
     */
    private final IHRAppCache appCache;
    private final String cacheUUID;
    private RequestContext requestContext;
    private DynamicObject extendTaskDy;
    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();
    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceCalCheckThread.class);

    /**
     * 构造函数
     *
     * @param cacheUUID         更新进度信息的缓存key
     * @param sinsurPeriodId    社保期间id
     * @param welfarePayerIdSet 福利发放主体id集合
     * @param welfareTypeIdSet     福利类别id集合
     * @param requestContext    请求上下文
     */
    public SocialInsuranceCalCheckThread(String cacheUUID, Long sinsurPeriodId, Set<Long> welfarePayerIdSet, Set<Long> welfareTypeIdSet,
    RequestContext requestContext) {

        this.welfarePayerIdSet = welfarePayerIdSet;
        this.welfareTypeIdSet = welfareTypeIdSet;
        this.sinsurPeriodId = sinsurPeriodId;
        this.cacheUUID = cacheUUID;
        Set<Long> sinsurPeriodIdSet = new HashSet<>(1);
        sinsurPeriodIdSet.add(sinsurPeriodId);
        Map<Long, DynamicObject> periodMap = SocialInsuranceCalHelper.getValidPeriodMap(sinsurPeriodIdSet);
        DynamicObject period = periodMap.get(sinsurPeriodId);
        if (period != null) {
            this.sinsurPeriod = period;
        }
        else {
            this.sinsurPeriod = null;
        }
        // The cache name joins a fixed prefix with cacheUUID, so each launch that uses its own
        // UUID reads and writes its own set of entries.
        appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        // Captured here and installed on the worker thread by start, because the thread that runs
        // this task may not carry the caller's context.
        this.requestContext=requestContext;
    }

    /**
     * Optional; if it is never called, null is passed under "extendTaskDy" to checkAndCreateTask.
     */
    public void setExtendTaskDy(DynamicObject extendTaskDy) {
        this.extendTaskDy = extendTaskDy;
    }

    /**
     * 执行任务
     */
    @Override
    public void run() {
        try {
            start();
        }
        catch (Throwable throwable) {
            LOGGER.error("SocialInsuranceCalCheckThread.run error", throwable);
            // Rethrows the same throwable after logging it. Java's precise rethrow allows this
            // without a throws clause, because start declares no checked exceptions.
            throw throwable;
        }
    }

    /**
     * 具体任务
     */
    private void start() {
        // Must run first, so that every later service call, including RequestContext.get() in
        // saveScheme, sees the launching user's context.
        RequestContext.copyAndSet(requestContext);
        LOGGER.info("start to check cal");
        List<DynamicObject> allHisFileList = new ArrayList<>(10);
        // Uses the period end date; besides returning the current files, it fills allHisFileList
        // as a second output. The same "2" is later stored as calType and passed to
        // calServiceFactory.
        DynamicObject[] curentFiles = SocialInsuranceCalHelper.getCurrentFiles(SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate")),
                welfarePayerIdSet, allHisFileList, "2");
        boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // Current and historical files are grouped by the same payer field, either the theory
        // payer or the actual payer depending on the setting, so that both groupings match the ids
        // in welfarePayerIdSet.
        String welfarePayerIdKey = isDependonOnTheoryPayer?"welfarepayertheory.id":"welfarepayer.id";
        Map<Long, List<DynamicObject>> currentFileMap = Arrays.stream(curentFiles).collect(Collectors.groupingBy(currentFile -> currentFile.getLong(welfarePayerIdKey)));
        List<Map<String, Object>> resultMaps = new ArrayList<>(currentFileMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : currentFileMap.entrySet()) {
            //对所有人员进行证件校验, 生成校验结果提示
            Map<String, Object> resultMapTemp = new HashMap<>(16);
            // Each payer group gets its own result map, filled by checkCertInvalidForView.
            boolean isCertInvalid = SocialInsuranceCalHelper.checkCertInvalidForView(entry.getValue().toArray(new DynamicObject[entry.getValue().size()]), resultMapTemp);
            resultMaps.add(resultMapTemp);
            // The first failing group ends the run. Only that group's result is cached, together
            // with isCheckCertFail; no task is created and the progress counters are left
            // unchanged.
            if (isCertInvalid) {
                //证件校验不通过
                appCache.put("resultMap", resultMapTemp);
                appCache.put("isCheckCertFail", Boolean.TRUE);
                return;
            }
        }
        // Reached only when every group passed; the per-group results are merged into one map for
        // display.
        Map<String, Object> resultMap = dealResultMap(resultMaps);
        appCache.put("resultMap", resultMap);
        appCache.put("hasCheckCert", Boolean.TRUE);
        //按福利发放主体分组档案
        Map<Long, List<DynamicObject>> hisFileMap = allHisFileList
                .stream()
                .collect(Collectors.groupingBy(hisFile -> hisFile.getLong(welfarePayerIdKey)));
        DynamicObject[] welfarePayers = SocialInsuranceCalHelper.getWelfarePayers(welfarePayerIdSet);
        Map<Long, DynamicObject> welfarePayerMap = Arrays.stream(welfarePayers)
                .collect(Collectors.toMap(welfarePayer -> welfarePayer.getLong("id"), welfarePayer -> welfarePayer));
        List<Long> calTaskIdList = new ArrayList<>(welfarePayerIdSet.size());
        List<Long> welfarePayerIdOrderList = welfarePayerIdSet.stream().sorted().collect(Collectors.toList());
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(welfarePayerIdSet.size());
        String sinsurPeriodName = sinsurPeriod.getString("name");
        int fileCount = 0;
        //先检查标准, 再检测任务, 等有多少创建多少
        for (int index = 0; index < welfarePayerIdOrderList.size(); index++) {
            Long welfarePayerId = welfarePayerIdOrderList.get(index);
            List<DynamicObject> hisFileList = hisFileMap.get(welfarePayerId);
            DynamicObject welfarePayer = welfarePayerMap.get(welfarePayerId);
            String welfarePayerName = welfarePayer.getString("name");
            // Each payer starts as one failure. Creating a task turns that into one success (fail
            // 1 becomes 0, success 0 becomes 1), so every payer adds exactly one to the counters.
            int addSuccessCount = 0;
            int addFailCount = 1;
            // True only on the last payer when an earlier payer already produced a task. It is
            // computed before this payer's task is created, which is why the check after creation
            // is repeated.
            boolean isLastData = index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList);
            //无人员, 则提示错误信息, 添加失败数量
            if (CollectionUtils.isEmpty(hisFileList)) {
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerName, sinsurPeriodName);
                msgHelper.addMessage(cacheUUID, errMsg);
                updateProgress(addSuccessCount, addFailCount);
                if (isLastData) {
                    //更新进度并打开悬浮球
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
                }
                continue;
            }
            Set<String> errorNameSet = new HashSet<>(16);
            Date endDate = SocialInsuranceCalHelper.getDayDate(sinsurPeriod.getDate("enddate"));
            // Files for which this call finds no standard add names to errorNameSet; the message
            // below joins those names with "、".
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, endDate, errorNameSet);
            String welfarePayerNames = String.join("、", errorNameSet);
            String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(welfarePayerNames, sinsurPeriodName);
            // The payer is skipped only when no file at all has a standard. Partial gaps still go
            // on to task creation, and the message built above is then not reported.
            if (preCalCfgDTOMap.size() == 0) {
                //没有标准, 则提示错误信息, 添加失败数量
                setErrMsgAndShowProgress(calTaskIdList.size(), fileCount, addSuccessCount, addFailCount, errMsg, isLastData);
                continue;
            }
            //设置扩展字段
            Map<String, Object> extendTaskParam = new HashMap<>(2);
            extendTaskParam.put("extendTaskDy", extendTaskDy);
            //检查当前单据状态, 并创建对应的计算任务
            DynamicObject calTaskDy = SocialInsuranceCalHelper.checkAndCreateTask(welfarePayer, hisFileList.size(), sinsurPeriod, welfareTypeIdSet, null, cacheUUID, extendTaskParam);
            if (calTaskDy != null) {
                Long calTaskId = calTaskDy.getLong("id");
                calTaskIdList.add(calTaskId);
                // Maps each task id to the ids of its files; the calculation service receives this
                // map through extendParams.
                calTaskToFileMap.put(calTaskId, hisFileList.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet()));
                fileCount += hisFileList.size();
                addSuccessCount++;
                addFailCount--;
            }
            // Runs after task creation on the last payer, so the ball also opens when the only
            // task comes from this last payer.
            if (index == welfarePayerIdOrderList.size() - 1 && !CollectionUtils.isEmpty(calTaskIdList)) {
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", calTaskIdList.size());
            }
            updateProgress(addSuccessCount, addFailCount);
        }
        appCache.put("calType", "2");
        appCache.put("fileCount", fileCount);
        // Every payer in the set counts once, so the fail total is the set size minus the tasks
        // created; for example, 5 payers with 3 tasks gives 2.
        appCache.put("totalTaskCount", welfarePayerIdSet.size());
        appCache.put("successTaskCount", calTaskIdList.size());
        appCache.put("failTaskCount", welfarePayerIdSet.size() - calTaskIdList.size());
        // With no task there is nothing to lock, save or calculate.
        if (CollectionUtils.isEmpty(calTaskIdList)) {
            return;
        }
        appCache.put("calTaskIdList", calTaskIdList);
        //为计算任务加互斥锁
        for (Long calTaskId : calTaskIdList) {
            // Each created task is locked under "hcsi_sinsurtask" for the "donothing_launchcal"
            // operation before calculation begins.
            MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(calTaskId), "donothing_launchcal");
        }
        // The selection is saved only when at least one task was created.
        saveScheme();
        LOGGER.info("start to cal");
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("calTaskToFileMap", calTaskToFileMap);
        extendParams.put("recordId", cacheUUID);
        // A LinkedHashSet keeps the task ids in creation order, which is ascending payer id. If
        // the factory returns null, no calculation starts.
        ICalService calService = SocialInsuranceCalService.calServiceFactory(appCache.get("pageId", String.class), null, null, "2", new LinkedHashSet<>(calTaskIdList), extendParams);
        if (calService != null) {
            calService.updatePersonAndCal();
        }
    }

    /**
     * Used on the no-standard path: it reports the message, counts the payer, and on the last
     * payer caches progress and opens the floating ball.
     */
    public void setErrMsgAndShowProgress(int taskSize, int fileCount, int addSuccessCount,
                                         int addFailCount, String errMsg, boolean isLastData) {
        msgHelper.addMessage(cacheUUID, errMsg);
        updateProgress(addSuccessCount, addFailCount);
        LOGGER.info("checkStandar fail");
        if (isLastData) {
            //更新进度并打开悬浮球
            SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class), cacheUUID, fileCount, "donothing_launchcal", taskSize);
        }
    }

    /**
     * The first map is copied whole. For each later map, a higher INFOLEVELMAP level replaces
     * infotype and messageList, and the larger showMessageType is kept, compared as integers ("2"
     * beats "1"). Other keys come only from the first map; an empty list returns an empty map.
     */
    private Map<String, Object> dealResultMap(List<Map<String, Object>> resultMaps) {
        Map<String, Object> resultMap = new HashMap<>(16);
        for (Map<String, Object> map : resultMaps) {
            if (resultMap.size() == 0) {
                resultMap.putAll(map);
                continue;
            }
            //取提示级别更高的信息
            Object infoTypeTemp = map.get("infotype");
            Object infoType = resultMap.get("infotype");
            if (SocialCalCertService.INFOLEVELMAP.get(infoTypeTemp) > SocialCalCertService.INFOLEVELMAP.get(infoType)) {
                resultMap.put("infotype", infoTypeTemp);
                resultMap.put("messageList", map.getOrDefault("messageList", new ArrayList<>(10)));
            }
            //展示类型取较大的值
            String showMessageType = (String) resultMap.get("showMessageType");
            String showMessageTypeTemp = (String) map.get("showMessageType");
            if (Integer.parseInt(showMessageTypeTemp) > Integer.parseInt(showMessageType)) {
                resultMap.put("showMessageType", showMessageTypeTemp);
            }
        }
        return resultMap;
    }

    /**
     * Stores the period, payer ids and welfare type ids as JSON in the current user's
     * "LaunchCalculatePluginLastSelection" setting.
     */
    private void saveScheme() {
        LOGGER.info("start to save scheme");
        LaunchCalculateVo calculateVo = new LaunchCalculateVo();
        calculateVo.setPeriodId(sinsurPeriodId);
        Set<Long> adaptWelfarePayerIds = Sets.newHashSetWithExpectedSize(welfarePayerIdSet.size());
        // Each element is read as Object and converted to Long through ObjectConverter, so the
        // sets passed to the value object hold Long values.
        for (Object ele : welfarePayerIdSet) {
            adaptWelfarePayerIds.add(ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfarePayers(adaptWelfarePayerIds);
        Set<Long> adaptWelfareTypeIdSet = Sets.newHashSetWithExpectedSize(welfareTypeIdSet.size());
        for (Object ele : welfareTypeIdSet) {
            adaptWelfareTypeIdSet.add(ObjectConverter.convert(ele, Long.class, true));
        }
        calculateVo.setWelfareTypes(adaptWelfareTypeIdSet);
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "LaunchCalculatePluginLastSelection",
                SerializationUtils.toJsonString(calculateVo));
    }

    /**
     * 更新进度信息
     *
     * @param addSuccessCount 成功数量
     * @param addFailCount    失败数量
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        // A read-modify-write on the shared cache: each call adds its deltas to the cached totals.
        int successCount = appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = appCache.get("failCount", Integer.class) + addFailCount;
        appCache.put("successCount", successCount);
        appCache.put("failCount", failCount);
    }
}
