/*
 * Runs one social insurance calculation as a fixed sequence of steps that subclasses fill in.
 * updatePersonAndCal calls the subclass's checkDataForBase, which fills the task table and returns
 * the task ids whose locks must later be released. checkDataForCal then finds each task's files
 * and pre-calculation configs, and report ids are generated. packageData writes per-task batches
 * into the app cache keyed by recordId, and pushData publishes those batches and releases the
 * locks. The Guava table of tasks per period and company is the shared working set: each step
 * removes failed tasks and empty cells, so later steps see only the tasks that are still valid.
 * Errors and warnings build up in apiResult, which also carries the recordId.
 */
package kd.sit.hcsi.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;

/**
 * @Description 计算服务父类
 */
public abstract class AbsCalService implements ICalService {
	protected static final Log log = LogFactory.getLog(AbsCalService.class);
    /**
     * 传参进来的id
     */
    protected String pageId;
    /**
     * Key of the SITAppCache that packageData and pushData write to, and the id passed along when
     * batches are published; it starts as a random UUID and may be replaced from extendParams.
     */
    protected String recordId;
    protected Set<Long> periodIds;
    protected Set<Long> insuredCompanyIds;
    /**
     * Starts as a success result; the checks add error and warning entries to it instead of
     * failing it, so one run can report problems for several tasks and still process the rest.
     */
    protected ApiResult apiResult;
    protected String opKey;
    /**
     * Request options; after construction "welfaretype" always holds a Set of Long or null, and
     * "taskParamsMap" and "sinsurfileidlist" are read by the file-id helpers at the end of this
     * class.
     */
    protected Map<String, Object> extendParams;
    /**
     * <社保期间id, <社保福利公司id, 社保任务>>
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
    /**
     * <社保期间id, <社保福利公司id, 社保明细>>
     */
    protected Table<Long, Long, List<DynamicObject>> periodIdAndCompanyIdToHisFileMap = HashBasedTable.create();
    /**
     * <任务id, 对应的档案列表>
     */
    protected Map<Long, List<DynamicObject>> taskIdAndRefHisFileMap = new LinkedHashMap<>(64);
    /**
     * Compared as a string code ("1" through "6"); it picks the file-lookup branch in
     * checkDataForCal and decides which cache entries packageData and pushData write.
     */
    protected String calType;
    /**
     * Running totals of files written to the cache and of tasks packaged; packageData increments
     * them and pushData passes them to the progress cache. clearCache resets them to zero.
     */
    protected int fileTotalAdd = 0;
    protected int taskNums = 0;

    /**
     * The fields must be set before the two init calls, because initRecordId reads apiResult and
     * recordId, and initExtendParams, which may replace recordId, runs first.
     */
    public AbsCalService(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, Map<String, Object> extendParams) {
        this.pageId = pageId;
        this.recordId = UUID.randomUUID().toString();
        this.periodIds = periodIdSet;
        this.insuredCompanyIds = insuredCompanyIdSet;
        this.extendParams = extendParams;
        this.apiResult = ApiResult.success(null);

        initExtendParams();
        initRecordId();
    }

    /**
     * Turns the "welfaretype" option into a Set of Long that packageData can cache directly.
     */
    private void initExtendParams() {
    	log.info("start to init extendParams");
        if (this.extendParams == null) {
            // A null map is replaced so that the get and put calls below cannot fail.
            this.extendParams = new HashMap<>(1);
        }
        Collection<Long> welfareTypeIdSet = (Collection<Long>) this.extendParams.get("welfaretype");
        if (welfareTypeIdSet == null) {
            // When no welfare types were passed, all ids from getAllChineseWelfareTypeIdList are
            // used; if that list is empty too, null is stored under "welfaretype".
            List<Long> welfareTypeIdList = SocialInsuranceCalHelper.getAllChineseWelfareTypeIdList();
            if (!CollectionUtils.isEmpty(welfareTypeIdList)) {
                welfareTypeIdSet = new HashSet<>(welfareTypeIdList);
            }
        } else {
            // Values may arrive as Integer or Long, so each one is widened; for example [3, 7L]
            // becomes {3L, 7L}. Any other element type throws a ClassCastException here.
            Set<Long> newWelfareTypeIdSet = new HashSet<>(welfareTypeIdSet.size());
            for (Object welfareTypeId : welfareTypeIdSet) {
                if (welfareTypeId instanceof Integer) {
                    newWelfareTypeIdSet.add(((Integer) welfareTypeId).longValue());
                } else {
                    newWelfareTypeIdSet.add((Long) welfareTypeId);
                }
            }
            welfareTypeIdSet = newWelfareTypeIdSet;
        }
        this.extendParams.put("welfaretype", welfareTypeIdSet);
        // A caller-supplied recordId replaces the generated UUID as the cache key for this run.
        if (this.extendParams.get("recordId") != null) {
            this.recordId = (String) extendParams.get("recordId");
        }
    }

    /**
     * Being final fixes the order of the steps: each step fills the maps that the next one reads,
     * and packageData needs the report ids generated from the tasks that survived checkDataForCal.
     * Any exception is logged, the locks gathered for release so far are released, and it is
     * turned into a SYSTEM_ERROR failure that replaces the accumulated apiResult.
     */
    @Override
    public final ApiResult updatePersonAndCal() {
        Set<Long> needReleaseLockTaskIds = null;
        try {
            clearCache();
            Map<Long, DynamicObject> periodIdAndInfoMap = new LinkedHashMap<>(16);
            Map<Long, DynamicObject> insuredCompanyIdAndInfoMap = new LinkedHashMap<>(16);
            log.info("AbsCalService.updatePersonAndCal: start checkDataForBase");
            // Only checkDataForBase returns the lock-release set; the later steps add the ids of
            // tasks they drop, and pushData releases all of them at the end.
            needReleaseLockTaskIds = checkDataForBase(periodIdAndInfoMap, insuredCompanyIdAndInfoMap);
            Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            Map<Long, List<DynamicObject>> taskIdAndHisFileListMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            // 每个任务可能对应多个档案，每个档案对应一个福利公司。
            Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            log.info("AbsCalService.updatePersonAndCal: start checkDataForCal");
            checkDataForCal(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskToFileToWelfarePayerMap);
            List<DynamicObject> taskList = new ArrayList<>(this.periodIdAndCompanyIdTaskDyTable.size());
            // Cells whose task list is null or empty are skipped, so report ids are generated only
            // for tasks still present after checkDataForCal.
            for (List<DynamicObject> tasks : this.periodIdAndCompanyIdTaskDyTable.values()) {
                if (!CollectionUtils.isEmpty(tasks)) {
                    taskList.addAll(tasks);
                }
            }
            log.info("AbsCalService.updatePersonAndCal: start generateReport,and the size of task is {}", taskList.size());
            Map<Long, Long> taskIdReportIdMap = SocialInsuranceCalHelper.genTaskIdReportIdMap(taskList);
            Map<String, List<String>> taskBatchIdMap = new HashMap<>(this.periodIdAndCompanyIdTaskDyTable.size());
            log.info("AbsCalService.updatePersonAndCal: start packageData");
            packageData(taskIdAndPreCalCfgDTOMap, taskIdAndHisFileListMap, needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap, taskToFileToWelfarePayerMap);
            log.info("AbsCalService.updatePersonAndCal: start pushData");
            pushData(needReleaseLockTaskIds, taskIdReportIdMap, taskBatchIdMap);
            return this.apiResult;
        } catch (Exception exception) {
            log.error("updatePersonAndCal error", exception);
            releaseLock(needReleaseLockTaskIds);
            return ApiResult.fail(CalApiResultErrInfoEnum.SYSTEM_ERROR.getErrCode());
        }
    }

    /**
     * Puts recordId into the result data so the caller can follow the run; if the result already
     * has a JSONObject, that object is reused rather than replaced.
     */
    private void initRecordId() {
        JSONObject data = (JSONObject) this.apiResult.getData();
        if (data == null) {
            data = new JSONObject(2);
        }
        data.put("recordId", recordId);
        this.apiResult.setData(data);
    }

    /**
     * Clears only the task table and the counters; the other file maps are left as they are.
     */
    @Override
    public void clearCache() {
        this.periodIdAndCompanyIdTaskDyTable.clear();
        this.fileTotalAdd = 0;
        this.taskNums = 0;
    }

    /**
     * @param taskIdAndPreCalCfgDTOMap 社保任务和对应个性化配置的map
     * @param taskIdAndHisFileListMap  社保档案信息
     * @param needReleaseLockTaskIds   需要释放的锁的任务Id
     * @param taskToFileToWelfarePayerMap 各任务，对应的档案。每个档案作为key, 值为该档案对应的社保福利公司id。
     * @Description check检查档案数据
     */
    @Override
    public void checkDataForCal(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap,
                                Map<Long, List<DynamicObject>> taskIdAndHisFileListMap,
                                Set<Long> needReleaseLockTaskIds,
                                Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        // The requested file ids are read once for the whole run; calType "6" replaces them for
        // each task inside the loop.
        SocialCalCertService certService = new SocialCalCertService();
        Collection<Long> sinSurFileIds = getSinsurFileFromRpc();
        // Collects the requested file ids that matched a current file; for calType "3" it is
        // filled across all cells so that missing ids can be reported once at the end.
        Set<Long> existSinSurFileIds = new HashSet<>(sinSurFileIds.size());
        // Explicit iterators are used so that failed tasks and then empty cells can be removed
        // from the live table while it is traversed.
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = this.periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell = iterator.next();
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskDyCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            Iterator<DynamicObject> taskIterator = taskDyList.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject taskDy = taskIterator.next();
                long taskId = taskDy.getLong("id");
                DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
				Long periodId = periodDy.getLong("id");
                long insuredCompanyId = taskDy.getLong("welfarepayer.id");
                // The period end date, reduced to a day by getDayDate, is the date used for
                // choosing current files and pre-calculation configs.
                Date periodEndDate = SocialInsuranceCalHelper.getDayDate(taskDy.getDate("sinsurperiod.enddate"));
                Set<String> errorNameSet = new HashSet<>(16);
                List<DynamicObject> hisFileList;
                Map<Long, PreCalCfgDTO> preCalCfgDTOMap;
                // calTypes "3" and "6" look up the current files from the requested file ids,
                // limited to this task's welfare payer; getCurrentFiles fills hisFileList and
                // returns the current-file array used below.
                if ("3".equals(this.calType) || "6".equals(this.calType)) {
                    if ("6".equals(this.calType)) {
                        // For calType "6" each task has its own file list, so the ids from the
                        // previous task and their found markers are cleared first; getFileIds
                        // always returns a fresh mutable set, so clearing it is allowed.
                        sinSurFileIds.clear();
                        existSinSurFileIds.clear();
                        sinSurFileIds = this.getSinsurFileFromRpcByTask(taskId);
                    }
                    hisFileList = new ArrayList<>(10);
                    Set<Long> insuredCompanyIdSet = new HashSet<>(2);
                    insuredCompanyIdSet.add(insuredCompanyId);
                    DynamicObject[] currentFileArray = SocialInsuranceCalHelper.getCurrentFiles(sinSurFileIds, periodEndDate, insuredCompanyIdSet, hisFileList, this.calType);
                    if (sinSurFileIds.size() > 0) {
                        // Groups the current files by "boid" so each requested id can be checked;
                        // for example, with the ids {5, 9} and files only for boid 5, only 5 is
                        // marked as existing.
                        Map<Long, List<DynamicObject>> currentFileMapBySinSurFileId = Arrays.stream(currentFileArray).collect(Collectors.groupingBy(currentFile -> currentFile.getLong("boid")));
                        for (Long sinSurFileId : sinSurFileIds) {
                            if (currentFileMapBySinSurFileId.get(sinSurFileId) != null) {
                                existSinSurFileIds.add(sinSurFileId);
                            }
                        }
                    }
                    if ("6".equals(this.calType)) {
                        // What is left is the task's requested ids without a current file; they
                        // are reported as an error for this task, but the task itself continues
                        // with the files that were found.
                        sinSurFileIds.removeAll(existSinSurFileIds);
                        if (sinSurFileIds.size() > 0) {
                            String errMsg = CalApiResultErrInfoEnum.FILE_IS_VALID_FOR_TASK_ID.getErrInfo(taskDy.getString("number"));
                            SocialInsuranceCalFilterHelper.setApiResultForTask(this.apiResult, errMsg, CalApiResultErrInfoEnum.FILE_IS_VALID_FOR_TASK_ID, "error", periodId, insuredCompanyId, taskDy.getLong("id"), sinSurFileIds);
                            sinSurFileIds.clear();
                            existSinSurFileIds.clear();
                        }
                    }
                    // With no files the task gets empty config and file entries and stays in the
                    // table; packageData then removes it when updateTaskAndReport returns no
                    // details.
                    if (CollectionUtils.isEmpty(hisFileList)) {
                        taskIdAndPreCalCfgDTOMap.put(taskId, new ArrayList<>(0));
                        taskIdAndHisFileListMap.put(taskId, new ArrayList<>(0));
                        continue;
                    }
                    // A failed certificate check clears the whole task table and ends this method
                    // at once, so the calType "3" missing-file report at the end does not run.
                    if (checkCertInvalid(needReleaseLockTaskIds, certService, periodIdAndCompanyIdTaskDyCell, currentFileArray))
                        return;
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                    // No usable pre-calculation config means the task cannot be calculated: the
                    // names collected in errorNameSet go into the error message, the lock is
                    // queued for release, and the task is removed.
                    if (preCalCfgDTOMap.size() == 0) {
                        String errMsg = CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED.getErrInfo(String.join("、", errorNameSet), periodDy.getString("name"));
                        SocialInsuranceCalFilterHelper.setApiResultForTask(this.apiResult, errMsg, CalApiResultErrInfoEnum.NOT_EXISTS_STANDARD_FOR_PERIOD_AND_COMPANY_COMBINED, "error", periodId, insuredCompanyId, taskDy.getLong("id"));
                        if (needReleaseLockTaskIds != null) {
                            needReleaseLockTaskIds.add(taskId);
                        }
                        taskIterator.remove();
                        continue;
                    }
                } else if ("5".equals(this.calType) ||
                        "4".equals(this.calType)) {
                    // calTypes "5" and "4" use file lists prepared for each task in
                    // taskIdAndRefHisFileMap; a task with no entry gets an empty list.
                    hisFileList = taskIdAndRefHisFileMap.getOrDefault(taskId, new ArrayList<>(0));
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                } else {
                    // All other calTypes take the files shared by the task's period and welfare
                    // payer cell.
                    hisFileList = this.periodIdAndCompanyIdToHisFileMap.get(periodId, insuredCompanyId);
                    preCalCfgDTOMap = SocialInsuranceCalHelper.getPreCalCfgDTOMap(hisFileList, periodEndDate, errorNameSet);
                }
                // The stored collection is the values view of preCalCfgDTOMap; packageData
                // iterates it once per task.
                taskIdAndPreCalCfgDTOMap.put(taskId, preCalCfgDTOMap.values());
                taskIdAndHisFileListMap.put(taskId, hisFileList);
                if (!CollectionUtils.isEmpty(hisFileList)) {
                    // Maps each file's "boid" to that file's own welfare payer, since one task can
                    // cover files from several payers; writeCache receives this map in
                    // packageData.
                    Map<Long, Long> fileToWelfarePayerMap = taskToFileToWelfarePayerMap.computeIfAbsent(taskId, key -> new HashMap<>(16));
                    hisFileList.forEach(hisFile -> fileToWelfarePayerMap.put(
                            hisFile.getLong("boid"),
                            hisFile.getLong("welfarepayer.id")));
                }
            }
            // A cell whose tasks were all removed is dropped so that later steps and the empty
            // check in pushData do not see it.
            if (taskDyList.isEmpty()) {
                iterator.remove();
            }
        }
        // For calType "3", every requested id that matched no current file in any cell is reported
        // once, with 0 for the period and the company; add returns false for ids already marked,
        // which skips them.
        if ("3".equals(this.calType)) {
            for (Long newSinSurFileId : sinSurFileIds) {
                if (existSinSurFileIds.add(newSinSurFileId)) {
                    String errMsg = CalApiResultErrInfoEnum.SIN_SUR_FILE_NOT_EXIST.getErrInfo();
                    SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsg, CalApiResultErrInfoEnum.SIN_SUR_FILE_NOT_EXIST, "error", 0L, 0L, newSinSurFileId);
                }
            }
        }
    }

    /**
     * For each remaining task: merges the standards into the task, lets updateTaskAndReport
     * produce per-file detail DTOs, and writes them into the run's cache in batches whose ids are
     * collected in taskBatchIdMap.
     */
    @Override
    public void packageData(Map<Long, Collection<PreCalCfgDTO>> taskIdAndPreCalCfgDTOMap, Map<Long, List<DynamicObject>> taskIdAndHisFileListMap, Set<Long> needReleaseLockTaskIds, Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap, Map<Long, Map<Long, Long>> taskToFileToWelfarePayerMap) {
        ISITAppCache iSitAppCache = SITAppCache.get(recordId);
        Iterator<Table.Cell<Long, Long, List<DynamicObject>>> iterator = this.periodIdAndCompanyIdTaskDyTable.cellSet().iterator();
        while (iterator.hasNext()) {
            Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskCell = iterator.next();
            List<DynamicObject> taskDyList = periodIdAndCompanyIdTaskCell.getValue();
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            Iterator<DynamicObject> taskIterator = taskDyList.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject taskDy = taskIterator.next();
                Long taskId = taskDy.getLong("id");
                // Relies on genTaskIdReportIdMap having returned an id for every task still in the
                // table; a missing entry would throw when unboxed.
                long reportId = taskIdReportIdMap.get(taskId);

                Collection<PreCalCfgDTO> preCalCfgDTOs = taskIdAndPreCalCfgDTOMap.get(taskId);

                List<DynamicObject> hisFileList = taskIdAndHisFileListMap.get(taskId);
                // Runs before updateTaskAndReport so that the task object already lists the
                // standards and configs used when the task is saved or used there.
                updateStandards(taskDy, preCalCfgDTOs);
                Map<Long, CalSocialDetailDTO> fileIdAndDetailDtoMap = updateTaskAndReport(taskDy, reportId, hisFileList);
                // A null map drops the task silently; an empty map also records a file error for
                // the task. In both cases the lock is queued and the task is removed, so pushData
                // never publishes it.
                if (fileIdAndDetailDtoMap == null || fileIdAndDetailDtoMap.size() == 0) {
                    if (fileIdAndDetailDtoMap != null) {
                        SocialInsuranceCalFilterHelper.setApiResultForFile(taskDy, this.apiResult);
                    }
                    if (needReleaseLockTaskIds != null) {
                        needReleaseLockTaskIds.add(taskId);
                    }
                    taskIterator.remove();

                } else {
                    // The totals count only tasks with at least one detail; for example, two tasks
                    // with 3 and 4 files give fileTotalAdd 7 and taskNums 2.
                    fileTotalAdd += fileIdAndDetailDtoMap.size();
                    taskNums++;
                    List<String> batchStrIds = SocialInsuranceCalHelper.writeCache(iSitAppCache, fileIdAndDetailDtoMap, preCalCfgDTOs,
                            taskDy, reportId, taskToFileToWelfarePayerMap.getOrDefault(taskId, new HashMap<>(0)));
                    log.info("AbsCalService.packageData: taskId={}", taskId);
                    log.info("AbsCalService.packageData: batchStrIds={}||end", JSONObject.toJSONString(batchStrIds));
                    // calType "1" always caches the request's welfare types. Other types use the
                    // welfare types selected on the task itself and fall back to the request's set
                    // when the task has none.
                    if (!"1".equals(this.calType)) {
                        Set<Long> welfareTypeIdSet = taskDy.getDynamicObjectCollection("welfaretype").stream().map(welfareType -> welfareType.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(welfareTypeIdSet)) {
                            iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), this.extendParams.get("welfaretype"));
                        } else {
                            iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), welfareTypeIdSet);
                        }
                    } else {
                        iSitAppCache.put(MessageFormat.format("welfareTypeIdSet_{0}", taskId), this.extendParams.get("welfaretype"));
                    }
                    // Keyed by the task id as a string; pushData looks the batch ids up with the
                    // same string form.
                    taskBatchIdMap.put(String.valueOf(taskId), batchStrIds);
                }
            }
            if (taskDyList.isEmpty()) {
                iterator.remove();
            }
        }
    }

    @Override
    public void pushData(Set<Long> needReleaseLockTaskIds, Map<Long, Long> taskIdReportIdMap, Map<String, List<String>> taskBatchIdMap) {
        // When every task was filtered out, only the queued locks are released and nothing is
        // cached or published.
        if (this.periodIdAndCompanyIdTaskDyTable.isEmpty()) {
            // 释放任务的锁
            this.releaseLock(needReleaseLockTaskIds);
            return;
        }
        // The progress info (total files and task count) is cached only for calTypes "1", "3" and
        // "6".
        if ("1".equals(this.calType) || "3".equals(this.calType)
                || "6".equals(this.calType)) {
            SocialInsuranceCalHelper.cacheProgressInfoAndOpenFloatingBall(pageId, recordId, fileTotalAdd, opKey, taskNums);
        }
        ISITAppCache iSitAppCache = SITAppCache.get(recordId);
        // calType "6" stores each task's own parameters under "extendParams" plus the task id in
        // the loop below, in place of one shared entry.
        if (!"6".equals(calType)) {
            iSitAppCache.put("extendParams", this.extendParams);
        }
        iSitAppCache.put("calType", this.calType);
        List<Long> reportIds = new ArrayList<>(this.periodIdAndCompanyIdTaskDyTable.size());
        for (List<DynamicObject> taskDyList : this.periodIdAndCompanyIdTaskDyTable.values()) {
            if (CollectionUtils.isEmpty(taskDyList)) {
                continue;
            }
            for (DynamicObject taskDy : taskDyList) {
                long taskId = taskDy.getLong("id");
                if ("6".equals(this.calType)) {
                    iSitAppCache.put("extendParams" + taskId, this.getParamsForTaskId(taskId).get("extendParams"));
                }
                List<String> batchStrIds = taskBatchIdMap.get(String.valueOf(taskId));
                // Tasks without batch ids are skipped, and the report ids of all remaining tasks
                // are cached as one list under "reportIds".
                if (batchStrIds != null && !batchStrIds.isEmpty()) {
                    SocialInsuranceCalHelper.publishMsgByPublisher(recordId, batchStrIds);
                }
                Long reportId = taskIdReportIdMap.get(taskId);
                if (reportId != null) {
                    reportIds.add(reportId);
                }
            }
        }
        log.info("AbsCalService.pushData: this recordId is {}, and calType is {}.", JSON.toJSONString(recordId), calType);
        iSitAppCache.put("reportIds", reportIds);
        // The locks of dropped tasks are released only after the cache entries are written.
        releaseLock(needReleaseLockTaskIds);
    }

    @Override
    public ApiResult getApiResult() {
        return apiResult;
    }

    /**
     * @return boolean 是否要返回
     */
    private boolean checkCertInvalid(Set<Long> needReleaseLockTaskIds, SocialCalCertService certService, Table.Cell<Long, Long, List<DynamicObject>> periodIdAndCompanyIdTaskDyCell, DynamicObject[] currentFileArray) {
        long beginTime = System.currentTimeMillis();
        log.info("AbsCalService.checkCertInvalid: begin to check cert, current time is {}", System.currentTimeMillis());
        boolean isCertInvalid = !certService.checkCert(currentFileArray, "hcsi_sinsurtask");
        if (isCertInvalid) {
            if (needReleaseLockTaskIds != null) {
                for (List<DynamicObject> taskObjList : this.periodIdAndCompanyIdTaskDyTable.values()) {
                    if (!CollectionUtils.isEmpty(taskObjList)) {
                        taskObjList.forEach(taskObj -> needReleaseLockTaskIds.add(taskObj.getLong("id")));
                    }
                }
            }
            SocialInsuranceCalFilterHelper.checkCertValid(this.periodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult, CalApiResultErrInfoEnum.CERT_CHECK_ERROR);
            this.periodIdAndCompanyIdTaskDyTable.clear();
            return true;
        } else {
            Table<Long, Long, List<DynamicObject>> tmPeriodIdAndCompanyIdTaskDyTable = HashBasedTable.create();
            tmPeriodIdAndCompanyIdTaskDyTable.put(periodIdAndCompanyIdTaskDyCell.getRowKey(),
                    periodIdAndCompanyIdTaskDyCell.getColumnKey(), periodIdAndCompanyIdTaskDyCell.getValue());
            SocialInsuranceCalFilterHelper.checkCertValid(tmPeriodIdAndCompanyIdTaskDyTable, certService.getResultMsg(), this.apiResult, CalApiResultErrInfoEnum.CERT_CHECK_WARN);
        }
        long cost = System.currentTimeMillis() - beginTime;
        log.info("AbsCalService.checkCertInvalid: end to check cert, cost time is {}", cost);
        return false;
    }

    /**
     * @Description update task and all his report person
     */
    protected Map<Long, CalSocialDetailDTO> updateTaskAndReport(DynamicObject taskDy, long reportId, List<DynamicObject> hisFileList) {
        // Protected so that subclasses can replace how task, report and calculated persons are
        // updated; packageData treats a null or empty result as "nothing to calculate".
        return SocialInsuranceCalHelper.updateTaskReportAndCalPerson(taskDy, reportId, hisFileList);
    }

    /**
     * @Description update standard reference
     */
    private void updateStandards(DynamicObject taskDy, Collection<PreCalCfgDTO> preCalCfgDTOs) {
        Set<Long> stdVIdSet = new HashSet<>(preCalCfgDTOs.size());
        Set<Long> cfgVIdSet = new HashSet<>(preCalCfgDTOs.size());
        for (PreCalCfgDTO preCalCfgDTO : preCalCfgDTOs) {
            List<Long> stdVIds = preCalCfgDTO.getInsuredStandardMap().values()
                    .stream().filter(Objects::nonNull).map(InsuredStandardDTO::getVid).collect(Collectors.toList());
            List<Long> cfgVIds = preCalCfgDTO.getInsuredParamConfigMap().values()
                    .stream().filter(Objects::nonNull).map(InsuredParamConfigDTO::getId).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(stdVIds)) {
                stdVIdSet.addAll(stdVIds);
            }

            if (!CollectionUtils.isEmpty(cfgVIds)) {
                cfgVIdSet.addAll(cfgVIds);
            }
        }
        DynamicObjectCollection mulSinsurStds = taskDy.getDynamicObjectCollection("mulsinsurstd");
        DynamicObjectCollection mulSinsurStdCfgs = taskDy.getDynamicObjectCollection("mulsinsurstdcfg");
        Set<Long> existStdIdSet = mulSinsurStds.stream().map(sinsurStd -> sinsurStd.getLong("fbasedataid_id")).collect(Collectors.toSet());
        Set<Long> existCfgIdSet = mulSinsurStdCfgs.stream().map(sinsurStdCfg -> sinsurStdCfg.getLong("fbasedataid_id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existStdIdSet)) {
            stdVIdSet.removeAll(existStdIdSet);
        }
        if (!CollectionUtils.isEmpty(existCfgIdSet)) {
            cfgVIdSet.removeAll(existCfgIdSet);
        }
        // A null id collected from a DTO is dropped so that no empty reference row is added.
        stdVIdSet.remove(null);
        cfgVIdSet.remove(null);
        for (Long stdVId : stdVIdSet) {
            mulSinsurStds.addNew().set("fbasedataid_id", stdVId);
        }
        for (Long cfgVId : cfgVIdSet) {
            mulSinsurStdCfgs.addNew().set("fbasedataid_id", cfgVId);
        }
    }

    /**
     * Releases the "hcsi_sinsurtask" mutex for each queued task id under the current opKey; a null
     * set releases nothing.
     */
    private void releaseLock(Set<Long> needReleaseLockTaskIds) {
        // 释放锁
        if (needReleaseLockTaskIds != null) {
            needReleaseLockTaskIds.forEach(taskId -> MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(taskId), this.opKey));
            log.info("AbsCalService.releaseLock: Mutex error, needReleaseLockTaskIds is {}", JSON.toJSONString(needReleaseLockTaskIds));
        }
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    /**
     * Records a SIN_SUR_FILE_NOT_EXIST error for each requested id that has no current file with
     * that "boid", using 0 for the company; a null or empty id collection records nothing.
     */
    protected void validateExtendSinSurFileIdExist(Collection<Long> sinSurFileIds, Long periodId, DynamicObject[] currentFileArray) {
        if (sinSurFileIds != null && sinSurFileIds.size() > 0) {
            Map<Long, List<DynamicObject>> currentFileMapBySinSurFileId = Arrays.stream(currentFileArray).collect(Collectors.groupingBy(currentFile -> currentFile.getLong("boid")));

            for (Long sinSurFileId : sinSurFileIds) {
                if (currentFileMapBySinSurFileId.get(sinSurFileId) == null) {
                    String errMsg = CalApiResultErrInfoEnum.SIN_SUR_FILE_NOT_EXIST.getErrInfo();
                    SocialInsuranceCalFilterHelper.setApiResult(this.apiResult, errMsg, CalApiResultErrInfoEnum.SIN_SUR_FILE_NOT_EXIST, "error", periodId, 0L, sinSurFileId);
                }
            }

        }
    }

    protected Collection<Long> getSinsurFileFromRpc() {
        return this.getFileIds(this.extendParams);
    }

    protected Collection<Long> getSinsurFileFromRpcByTask(Long taskId) {
        Map<String, Object> paramsForTaskId = this.getParamsForTaskId(taskId);
        return this.getFileIds(paramsForTaskId);
    }

    /**
     * "taskParamsMap" is keyed by the Long task id, and each value is that task's own parameter
     * map; a missing map or task gives an empty map.
     */
    private Map<String, Object> getParamsForTaskId(Long taskId) {
        Map<Long, Object> params = (Map<Long, Object>) this.extendParams.getOrDefault("taskParamsMap", Collections.emptyMap());
        return (Map<String, Object>) params.getOrDefault(taskId, new HashMap<>(0));
    }

    private Collection<Long> getFileIds(Map<String, Object> params) {
        Collection<Long> srcSinsurFileIds = (Collection<Long>) params.getOrDefault("sinsurfileidlist", new ArrayList<>(0));
        // Copying into a LinkedHashSet removes duplicate ids, keeps request order, and gives
        // callers a mutable set they may clear or shrink without changing the request parameters.
        return new LinkedHashSet<>(srcSinsurFileIds);
    }

}
