/*
 * Checks a batch of social insurance calculation tasks before an update run, then starts the
 * update for the tasks that pass. The constructor loads the tasks and collects their welfare
 * payers and period end dates. start() groups current and historical insurance files by period and
 * payer, and removes files that are audited or lack detail permission. Each task is then checked
 * for being closed, for having files, for certificates and for standards. Progress counters and
 * results go into a cache shared under cacheUUID. Failed tasks have their mutex released, while
 * passing tasks stay locked and go to the ICalService update.
 */
package kd.sit.hcsi.business.cal;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.cal.service.ICalService;
import kd.sit.hcsi.business.cal.service.SinSurCalLaunchMsgHelper;
import kd.sit.hcsi.business.cal.service.SocialInsuranceCalService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * 计算任务更新时检查线程
 **/
public class SocialInsuranceUpdateCalCheckThread implements Runnable {
    /**
     * Task ids in caller order; the index in this list decides when a task is the last one, which
     * opens the floating progress ball.
     */
    private List<Long> calTaskIdList;
    /**
     * Union of the welfare payer ids of all loaded tasks; used as the payer filter when fetching
     * files for every period.
     */
    private Set<Long> welfarePayerIdSet;
    /**
     * Keyed by period id, so tasks sharing a period share one entry and one file query; values are
     * end dates passed through getDayDate.
     */
    private Map<Long, Date> sinsurPeriodEndDateMap;
    /**
     * Loaded tasks by id; an id in calTaskIdList that the query did not return has no entry here.
     */
    private Map<Long, DynamicObject> calTaskMap;
    /**
     * Cache named "socialCalParam_" plus cacheUUID, which carries progress counts, certificate
     * results and final totals for this run.
     */
    private IHRAppCache appCache;
    private final String cacheUUID;
    /**
     * Captured in the constructor and installed on the worker thread in start(), so service calls
     * there run under the caller's context.
     */
    private RequestContext requestContext;
    private final SinSurCalLaunchMsgHelper msgHelper = new SinSurCalLaunchMsgHelper();
    private static final Log LOGGER = LogFactory.getLog(SocialInsuranceUpdateCalCheckThread.class);

    public SocialInsuranceUpdateCalCheckThread(String cacheUUID, List<Long> calTaskIdList, RequestContext context) {
        this.calTaskIdList = calTaskIdList;
        this.cacheUUID = cacheUUID;
        this.appCache = HRAppCache.get("socialCalParam_" + cacheUUID);
        // Task fields read here are the only ones available later; adding a check that reads
        // another task field means adding it to this select list.
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // 过滤器
        QFilter filter = new QFilter("id", "in", calTaskIdList);
        // 查询
        DynamicObject[] tasks = taskHelper.queryOriginalArray("id,number,welfarepayer.id,welfarepayer.name,"
                + "sinsurperiod.id,sinsurperiod.name,sinsurperiod.enddate,taskstatus", new QFilter[]{filter});
        this.welfarePayerIdSet = new HashSet<>(tasks.length);
        this.calTaskMap = new HashMap<>(tasks.length);
        this.sinsurPeriodEndDateMap = new HashMap<>(tasks.length);
        // If two tasks share a period, the later put overwrites the end date with the same
        // period's date, so the map keeps one entry per period.
        for (DynamicObject task : tasks) {
            welfarePayerIdSet.add(task.getLong("welfarepayer.id"));
            calTaskMap.put(task.getLong("id"), task);
            sinsurPeriodEndDateMap.put(task.getLong("sinsurperiod.id"),
                    SocialInsuranceCalHelper.getDayDate(task.getDate("sinsurperiod.enddate")));
        }
        this.requestContext = context;
    }

    /**
     * Logs any failure with the class name in the message, releases the mutex of every task of
     * the batch, and rethrows it, so the executor still sees the error.
     */
    @Override
    public void run() {
        try {
            start();
        } catch (Throwable throwable) {
            LOGGER.error("SocialInsuranceUpdateCalCheckThread.run error", throwable);
            releaseLock(calTaskIdList);
            throw throwable;
        }
    }

    public void start() {
        LOGGER.info("start to check update cal");
        // Must happen before any helper call below, since those calls run on this worker thread
        // rather than the thread that built the object.
        RequestContext.copyAndSet(this.requestContext);

        Table<Long, Long, List<DynamicObject>> currentFileTable = HashBasedTable.create();
        Table<Long, Long, List<DynamicObject>> hisFileTable = HashBasedTable.create();

        // 是否依赖理论福利归属核算主体
        boolean isDependonOnTheoryPayer = SocialInsuranceCalHelper.isDependonOnTheoryPayer();
        // Files are grouped by the theoretical payer or the actual payer depending on
        // configuration, but tasks are always looked up by their own welfarepayer.id.
        String welfarePayerIdKey = isDependonOnTheoryPayer ? "welfarepayertheory.id" : "welfarepayer.id";

        for (Map.Entry<Long, Date> entry : sinsurPeriodEndDateMap.entrySet()) {
            Long sinsurPeriodId = entry.getKey();
            List<DynamicObject> allHisFileList = new ArrayList<>(10);
            // Fills allHisFileList as a side output in addition to returning the current files;
            // both are then bucketed by period and payer.
            DynamicObject[] currentFiles = SocialInsuranceCalHelper.getCurrentFiles(entry.getValue(), welfarePayerIdSet, allHisFileList, "2");
            // 收集当前在缴的社保档案
            collectSInsurFiles(currentFileTable, welfarePayerIdKey, sinsurPeriodId, currentFiles);
            // 收集所有在缴社保档案
            collectSInsurFiles(hisFileTable, welfarePayerIdKey, sinsurPeriodId, allHisFileList.toArray(new DynamicObject[0]));
        }

        // 需要删除的计算任务，这部分任务都是有计算明细权限
        Set<Long> needDeleteTaskSet = new HashSet<>(calTaskIdList.size());
        // 按权限删除，此时无权限的计算人员档案不会删除，需要在更新环节进行提醒
        Map<Long, Set<Long>> unAuthorizedFileIdSetMap = new HashMap<>(64);
        // 已审核人员档案
        Map<Long, Set<Long>> auditFileIdSetMap = this.collectAuditAndUnauthorizedFileIdSetMap(needDeleteTaskSet, unAuthorizedFileIdSetMap);

        // 证书校验结果
        Map<String, Object> resultMap = new HashMap<>(16);
        // 成功生成计算任务的id
        List<Long> successTaskIdList = new ArrayList<>(calTaskIdList.size());
        // 失败的生成计算任务的id
        List<Long> failTaskIdList = new ArrayList<>(calTaskIdList.size());
        Map<Long, Set<Long>> calTaskToFileMap = new HashMap<>(calTaskIdList.size());
        // Running total of history files across passing tasks; it is passed to the progress ball
        // and stored as "fileCount".
        int fileCount = 0;
        for (int index = 0; index < this.calTaskIdList.size(); index++) {
            Long calTaskId = this.calTaskIdList.get(index);
            DynamicObject calTask = this.calTaskMap.get(calTaskId);
            // Each task defaults to one failure and no success; the success path flips these to 1
            // and 0 before calling updateProgress. For example, three tasks with one failure add 2
            // to successCount and 1 to failCount.
            int addSuccessCount = 0;
            int addFailCount = 1;

            // 该计算任务已经关闭了
            if (checkTaskHaveBeenClosed(successTaskIdList, failTaskIdList, fileCount, index, calTaskId, calTask, addSuccessCount, addFailCount)) {
                continue;
            }
            Long sinsurPeriodId = calTask.getLong("sinsurperiod.id");
            Long welfarePayerId = calTask.getLong("welfarepayer.id");
            String sinsurPeriodName = calTask.getString("sinsurperiod.name");
            String welfarePayerName = calTask.getString("welfarepayer.name");
            // Either lookup returns null when no file matched this period and payer, and the
            // emptiness checks below cover that case.
            List<DynamicObject> currentFileList = currentFileTable.get(sinsurPeriodId, welfarePayerId);
            List<DynamicObject> hisFileList = hisFileTable.get(sinsurPeriodId, welfarePayerId);

            Set<Long> auditedFileIdSet = auditFileIdSetMap.getOrDefault(calTaskId, new HashSet<>(0));
            Set<Long> unAuthorizedFileIdSet = unAuthorizedFileIdSetMap.getOrDefault(calTaskId, new HashSet<>(0));

            // 剔除已审核及无权限的
            if (!CollectionUtils.isEmpty(currentFileList)) {
                // Current files are matched by their "id" while history files below are matched by
                // "boid", since the excluded sets hold sinsurfilev.boid values.
                currentFileList = currentFileList.stream()
                        .filter(file -> !auditedFileIdSet.contains(file.getLong("id")) && !unAuthorizedFileIdSet.contains(file.getLong("id"))).collect(Collectors.toList());
            }

            if (!CollectionUtils.isEmpty(hisFileList)) {
                hisFileList = hisFileList.stream()
                        .filter(file -> !auditedFileIdSet.contains(file.getLong("boid")) && !unAuthorizedFileIdSet.contains(file.getLong("boid"))).collect(Collectors.toList());
            }

            // 校验计算任务是否存在计算人员档案
            if (CollectionUtils.isEmpty(hisFileList)) {
                // A task with no remaining files fails unless it still has deletable detail rows;
                // such a task goes on with empty lists so it still reaches the update with nothing
                // to add.
                if (!needDeleteTaskSet.contains(calTaskId)) {
                    String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_FILE_FOR_TASK.getErrInfo(calTask.getString("number"),
                            welfarePayerName, sinsurPeriodName);
                    msgHelper.addMessage(this.cacheUUID, errMsg);
                    failTaskIdList.add(calTaskId);
                    // On the last task the floating ball opens only if some earlier task passed;
                    // this same block appears on every exit path of the loop.
                    if (index == calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                        SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                                this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
                    }
                    updateProgress(addSuccessCount, addFailCount);
                    continue;
                }
                currentFileList = new ArrayList<>(0);
                hisFileList = new ArrayList<>(0);
            }

            // 校验社保证书
            if (SocialInsuranceCalHelper.checkCertInvalidForView(currentFileList.toArray(new DynamicObject[currentFileList.size()]), resultMap)) {
                // A certificate failure stops the whole batch: the result is cached with a flag,
                // locks for every task are released, and no totals are written. resultMap
                // accumulates across tasks.
                appCache.put("resultMap", resultMap);
                appCache.put("isCheckCertFail", true);
                releaseLock(calTaskIdList);
                return;
            }
            appCache.put("resultMap", resultMap);

            if (checkSInsurStd(successTaskIdList, failTaskIdList, fileCount, index, calTaskId, calTask, addSuccessCount, addFailCount, sinsurPeriodId, sinsurPeriodName, hisFileList)) {
                continue;
            }

            // 收集一下所有人员档案的id
            calTaskToFileMap.put(calTaskId, hisFileList.stream().map(hisFile -> hisFile.getLong("id")).collect(Collectors.toSet()));
            successTaskIdList.add(calTaskId);
            fileCount += hisFileList.size();
            if (index == calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                        this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
            }
            addSuccessCount++;
            addFailCount--;
            updateProgress(addSuccessCount, addFailCount);
        }
        // Only failed tasks are unlocked here; passing tasks keep their locks for the update
        // service started below.
        if (!CollectionUtils.isEmpty(failTaskIdList)) {
            releaseLock(failTaskIdList);
        }
        appCache.put("calType", "4");
        appCache.put("fileCount", fileCount);
        appCache.put("totalTaskCount", calTaskIdList.size());
        appCache.put("successTaskCount", successTaskIdList.size());
        // Counts every non-passing task as failed, including ones that ended the loop early.
        appCache.put("failTaskCount", calTaskIdList.size() - successTaskIdList.size());
        if (!CollectionUtils.isEmpty(successTaskIdList)) {
            appCache.put("calTaskIdList", successTaskIdList);
        }
        LOGGER.info("end to check update cal");

        // With no passing task, nothing is updated and the cached totals are the only outcome.
        if (CollectionUtils.isEmpty(successTaskIdList)) {
            return;
        }
        LOGGER.info("start to update cal");
        Map<String, Object> extendParams = new HashMap<>(1);
        extendParams.put("calTaskToFileMap", calTaskToFileMap);
        extendParams.put("recordId", cacheUUID);
        // The task ids come from calTaskToFileMap's keys, so only passing tasks are updated; a
        // null service means no update is started.
        ICalService calService = SocialInsuranceCalService.calServiceFactory(appCache.get("pageId", String.class),
                null, null, "4", new LinkedHashSet<>(calTaskToFileMap.keySet()), extendParams);
        if (calService != null) {
            calService.updatePersonAndCal();
        }
    }

    /**
     * 收集社保档案
     *
     * @param sInsurFileTable      社保档案table
     * @param welfarePayerIdKey    福利发放主体id的key
     * @param sinsurPeriodId       社保期间id
     * @param sInsurFiles          需要挨个处理的社保档案们
     */
    private void collectSInsurFiles(Table<Long, Long, List<DynamicObject>> sInsurFileTable, String welfarePayerIdKey
            , Long sinsurPeriodId, DynamicObject[] sInsurFiles) {
        // Null or empty input leaves the table unchanged.
        if (sInsurFiles == null || sInsurFiles.length == 0) {
            return;
        }
        for (DynamicObject sInsurFile : sInsurFiles) {
            Long welfarePayerId = sInsurFile.getLong(welfarePayerIdKey);
            // Creates each period-and-payer bucket on first use and appends after that, so files
            // keep their input order inside a bucket.
            List<DynamicObject> tmpFileList = sInsurFileTable.get(sinsurPeriodId, welfarePayerId);
            if (tmpFileList == null) {
                tmpFileList = new ArrayList<>(10);
                sInsurFileTable.put(sinsurPeriodId, welfarePayerId, tmpFileList);
            }
            tmpFileList.add(sInsurFile);
        }
    }

    /**
     * 计算任务已经关闭了
     * @param successTaskIdList 成功生成计算任务的id
     * @param failTaskIdList 失败的生成计算任务的id
     * @param fileCount 人员档案总数
     * @param index 当前计算任务的下标
     * @param calTaskId 当前计算任务的id
     * @param calTask 当前计算任务
     * @param addSuccessCount 增量成功数
     * @param addFailCount 增量失败数
     * @return true 任务已关闭，false 任务未关闭
     */
    private boolean checkTaskHaveBeenClosed(List<Long> successTaskIdList, List<Long> failTaskIdList, int fileCount, int index, Long calTaskId, DynamicObject calTask, int addSuccessCount, int addFailCount) {
        // A task whose taskstatus is "1" counts as one failure with a closed-task message, and the
        // caller skips the rest of its checks.
        if ("1".equals(calTask.getString("taskstatus"))) {
            String errorMsg = CalApiResultErrInfoEnum.CAL_TASK_CLOSED.getErrInfo(calTask.getString("number"));
            msgHelper.addMessage(this.cacheUUID, errorMsg);
            failTaskIdList.add(calTaskId);
            if (index == calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                        this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
            }
            updateProgress(addSuccessCount, addFailCount);
            return true;
        }
        return false;
    }

    /**
     * 校验社保标准
     * @param successTaskIdList 成功生成计算任务的id
     * @param failTaskIdList 失败的生成计算任务的id
     * @param fileCount 人员档案总数
     * @param index 当前计算任务的下标
     * @param calTaskId 当前计算任务的id
     * @param calTask 当前计算任务
     * @param addSuccessCount 增量成功数
     * @param addFailCount 增量失败数
     * @param sinsurPeriodId 当前计算任务的社保期间的id
     * @param sinsurPeriodName 当前计算任务的社保期间的名字
     * @param hisFileList 当前计算任务的人员档案
     * @return  true 校验失败，false 校验通过
     */
    private boolean checkSInsurStd(List<Long> successTaskIdList, List<Long> failTaskIdList,
                                   int fileCount, int index, Long calTaskId, DynamicObject calTask,
                                   int addSuccessCount, int addFailCount, Long sinsurPeriodId,
                                   String sinsurPeriodName, List<DynamicObject> hisFileList) {
        // An empty file list skips the standard check and passes, which lets tasks that only have
        // deletions through.
        if (!CollectionUtils.isEmpty(hisFileList)) {
            Set<String> errorNameSet = new HashSet<>(16);
            Date endDate = sinsurPeriodEndDateMap.get(sinsurPeriodId);
            Map<Long, PreCalCfgDTO> preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, endDate,
                    errorNameSet);
            // Fails only when no file resolved a configuration; partial resolution passes. The
            // payer names collected in errorNameSet are joined with '、', so names A and B give
            // "A、B".
            if (preCalCfgDTOMap.size() == 0) {
                StringBuilder welfarePayerNameBuilder = new StringBuilder();
                for (String errorName : errorNameSet) {
                    if (welfarePayerNameBuilder.length() > 0) {
                        welfarePayerNameBuilder.append('、');
                    }
                    welfarePayerNameBuilder.append(errorName);
                }
                String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_TASK.getErrInfo(
                        calTask.getString("number"), welfarePayerNameBuilder.toString(), sinsurPeriodName);
                LOGGER.info("checkStandar fail");
                msgHelper.addMessage(this.cacheUUID, errMsg);
                updateProgress(addSuccessCount, addFailCount);
                failTaskIdList.add(calTaskId);
                if (index == calTaskIdList.size() - 1 && !CollectionUtils.isEmpty(successTaskIdList)) {
                    SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(appCache.get("pageId", String.class),
                            this.cacheUUID, fileCount, "donothing_updatecal", successTaskIdList.size());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 按增量更新缓存中的成功数和失败数
     */
    private void updateProgress(int addSuccessCount, int addFailCount) {
        // Read-add-write on the shared cache; both "successCount" and "failCount" must already
        // hold integers, or unboxing the missing value throws.
        int successCount = appCache.get("successCount", Integer.class) + addSuccessCount;
        int failCount = appCache.get("failCount", Integer.class) + addFailCount;
        appCache.put("successCount", successCount);
        appCache.put("failCount", failCount);
    }

    /**
     * 收集计算任务已经审核的人员档案id
     *
     * @param needDeleteTaskSet         需要删除的计算任务，这部分任务都是有计算明细权限
     * @param unAuthorizedFileIdSetMap  不带档案明细权限
     */
    private Map<Long, Set<Long>> collectAuditAndUnauthorizedFileIdSetMap(Set<Long> needDeleteTaskSet, Map<Long,
            Set<Long>> unAuthorizedFileIdSetMap) {
        // The first query reads all calculation person rows of the batch; the same filter is then
        // narrowed for the second query.
        QFilter filter = new QFilter("sinsurtask.id", "in", calTaskIdList);
        DynamicObjectCollection calPersons = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(
                "id,sinsurtask.id,sinsurfilev.boid,calstatus",
                new QFilter[]{filter});
        // With no rows the returned map is empty and both output arguments stay untouched.
        if (CollectionUtils.isEmpty(calPersons)) {
            return new HashMap<>(0);
        }
        // 增加人员档案明细的信息权限
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalPersonAuthorizedDataQFilterByPermission(
                "4715a0df000000ac");
        // 1. 过滤器交集，增加了人员档案明细权限
        // 2. 增加了计算状态为0、1的数据过滤
        filter.and(authorizedDataRuleQFilter);
        // The second query keeps only rows the user may see under the permission rule and whose
        // calstatus is "0" or "1"; their ids form the authorized set.
        filter.and("calstatus", "in", new String[]{"0", "1"});
        DynamicObjectCollection deleteDetails = SocialInsuranceCalHelper.CAL_PERSON_HELPER.queryOriginalCollection(
                "id", filter.toArray());
        Set<Long> authorizedCalPersonIds = deleteDetails.stream().map(deleteDetail -> deleteDetail.getLong("id")).collect(Collectors.toSet());

        // 已审核的社保档案id
        Map<Long, Set<Long>> auditFileIdSetMap = new HashMap<>(calTaskIdList.size());
        // Rows are sorted in order: calstatus "2" always counts as audited, even without
        // permission; any other row missing from the authorized set counts as unauthorized; the
        // rest mark their task in needDeleteTaskSet. For example, one task with rows at status
        // "2", an unpermitted "0" and a permitted "1" lands in all three outputs.
        for (DynamicObject calPerson : calPersons) {
            // 计算人员明细id
            long pkId = calPerson.getLong("id");
            // 社保档案id
            long fileBoId = calPerson.getLong("sinsurfilev.boid");
            // 已审核的档案
            if ("2".equals(calPerson.getString("calstatus"))) {
                Set<Long> fileIdSet = auditFileIdSetMap.computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(16));
                fileIdSet.add(fileBoId);
                continue;
            }
            // 无档案明细权限
            if (!authorizedCalPersonIds.contains(pkId)) {
                Set<Long> fileIdSet = unAuthorizedFileIdSetMap.computeIfAbsent(calPerson.getLong("sinsurtask.id"), key -> new HashSet<>(16));
                fileIdSet.add(fileBoId);
                continue;
            }
            needDeleteTaskSet.add(calPerson.getLong("sinsurtask.id"));
        }
        return auditFileIdSetMap;
    }

    /**
     * 释放计算任务的排它锁
     * @param taskIdSet 计算任务id的集合
     */
    private void releaseLock(Collection<Long> taskIdSet) {
        // Each lock is keyed by the task entity, the task id as a string and the
        // "donothing_updatecal" operation, the same operation name used for the progress ball.
        taskIdSet.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId),
                "donothing_updatecal"));
    }
}
