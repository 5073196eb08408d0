/*
 * Runs audit and unaudit of social insurance tasks and their calculation persons, and builds the
 * matching calculation service from a type code. A batch of task ids goes through validate, which
 * removes duplicates, missing or empty tasks, tasks still calculating and closed tasks. It then
 * applies a permission check for page calls or a mutex lock for interface calls, and collects one
 * error map per rejected id. The surviving tasks' persons are handed to
 * SocialTaskAuditOrUnauditService, then the task status is refreshed. Page calls keep progress and
 * results in app caches keyed by record id and current user, and openResultWindows later turns the
 * per-task failure maps into notifications.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.hcsi.business.cal.SocialTaskAuditOrUnauditService;
import kd.sit.hcsi.business.cal.SocialTaskAuditProgressDTO;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.cache.ISITAppCache;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.SITStringUtils;

public class SocialInsuranceCalService {
    private static final Log log = LogFactory.getLog(SocialInsuranceCalService.class);
    private static final String CAN_AUDIT = "can_audit";
    /**
     * Shared, stateless query helpers for the task entity and the calculation person entity, used
     * by every method below.
     */
    private static final HRBaseServiceHelper SINSUR_TASK_HELPER = new HRBaseServiceHelper("hcsi_sinsurtask");
    private static final HRBaseServiceHelper CAL_PERSON_HELPER = new HRBaseServiceHelper("hcsi_calperson");

    public SocialInsuranceCalService() {
    }

    /**
     * Returns null when calType is empty or matches no case, so callers must check the result.
     * Codes "2" and "4" build the same view-update class and differ only in the operation key
     * passed in. Only the RPC variants use the period and company sets, and the others use taskIds
     * instead.
     */
    public static ICalService calServiceFactory(String pageId, Set<Long> periodIdSet, Set<Long> insuredCompanyIdSet, String calType, Set<Long> taskIds, Map<String, Object> extendParams) {
        AbsCalService absCalService = null;
        if (HRStringUtils.isEmpty(calType)) {
            return absCalService;
        } else {
            switch(calType) {
                case "1":
                    absCalService = new CalServiceImplForRpcAdd(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
                    break;
                case "5":
                    absCalService = new CalServiceImplForCalPersonViewUpdate(pageId, taskIds, extendParams, SocialOperationEnum.OP_CAL_PERSON_RECAL.getOperationKey());
                    break;
                case "2":
                    absCalService = new CalServiceImplForViewUpdate(pageId, taskIds, extendParams, "donothing_launchcal");
                    break;
                case "3":
                    absCalService = new CalServiceImplForRpcUpdate(pageId, periodIdSet, insuredCompanyIdSet, extendParams);
                    break;
                case "4":
                    absCalService = new CalServiceImplForViewUpdate(pageId, taskIds, extendParams, "donothing_updatecal");
                    break;
                case "6":
                    absCalService = new CalServiceImplForRpcUpdateTaskAndCal(pageId, taskIds, extendParams);
                    break;
                default:
                    break;
            }

            return absCalService;
        }
    }

    /**
     * Page-view entry point. The validate step runs the permission check but takes no mutex lock.
     * When at least one task survives, the actual work runs in auditOrUnauditSinsurCalPerson,
     * which also opens the progress form.
     */
    public void auditOrUnauditInSinsurTask(List<Long> taskIds, IFormView view, SocialOperationEnum operationEnum, String recordId) {
        int totalCount = taskIds.size();
        List<String> errorList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
        // validate fills errorResults as a side effect, so the error codes below come from every
        // check that rejected a task.
        Set<Long> successTaskIds = this.validate(taskIds, operationEnum, "pageView", errorResults);
        Set<String> errorCodes = new HashSet<>(errorResults.size());
        Iterator<Map<String, Object>> iterator = errorResults.iterator();

        String code;
        while(iterator.hasNext()) {
            Map<String, Object> errorResult = iterator.next();
            code = (String)errorResult.get("code");
            errorCodes.add(code);
        }

        // When no task passed and every rejection shares one code, a single summary tip replaces
        // the per-task list. For example, three tasks that are all closed give one "all closed"
        // message.
        if (successTaskIds.size() == 0 && errorCodes.size() == 1) {
            code = (String)errorResults.get(0).get("code");
            if (HRStringUtils.equals(code, HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())) {
                String msg = MessageFormat.format(ResManager.loadKDString("选中的所有社保任务正在计算中，不能进行{0}操作。", "SocialInsuranceCalService_0", "sit-hcsi-business"), operationEnum.getOperationName());
                view.showTipNotification(msg);
            } else if (HRStringUtils.equals(code, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())) {
                String msg = MessageFormat.format(ResManager.loadKDString("选中的所有社保任务均已关闭，不能进行{0}操作。", "SocialInsuranceCalService_1", "sit-hcsi-business"), operationEnum.getOperationName());
                view.showTipNotification(msg);
            } else if (HRStringUtils.equals(code, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode())) {
                String msg = MessageFormat.format(HCSIErrInfoEnum.CAL_PERSON_IS_EMPTY_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(), operationEnum.getOperationName());
                view.showTipNotification(msg);
            } else if (HRStringUtils.equals(code, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode())) {
                String msg = MessageFormat.format(HCSIErrInfoEnum.ALL_CAL_TASK_IS_EMPTY.getErrInfo(), operationEnum.getOperationName());
                view.showTipNotification(msg);
            }

        } else {
            // Reached when at least one task passed, or when the failures carry mixed codes.
            iterator = errorResults.iterator();

            while(iterator.hasNext()) {
                Map<String, Object> errorResult = iterator.next();
                String message = (String)errorResult.get("message");
                errorList.add(message);
            }

            // errorList has one message per rejection, so equality with totalCount means every
            // submitted id was rejected. For example, 4 ids with 4 errors give the title "4 tasks,
            // skipped 4", and nothing is processed.
            if (errorList.size() == totalCount) {
                String titleMSG = ResManager.loadKDString("共{0}个社保任务，跳过{1}个。", "SocialInsuranceCalService_4", "sit-hcsi-business");
                String titleFormat = MessageFormat.format(titleMSG, totalCount, totalCount);
                SocialInsuranceCalHelper.errorShowStyle(view, errorList, totalCount, operationEnum.getOperationName(), titleFormat, "yellow");
            } else {
                // This per-user key is the same one auditOrUnauditSinsurCalPerson writes its
                // results to, so the task ids and the operation key end up next to the failure
                // data under one cache entry.
                Long userId = RequestContext.get().getCurrUserId();
                String userCacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
                ISITAppCache userAppCache = SITAppCache.get(userCacheKey);
                userAppCache.put("taskIds", taskIds);
                userAppCache.put("opKey", operationEnum.getOperationKey());
                this.auditOrUnauditSinsurCalPerson(successTaskIds, view, recordId, operationEnum.getOperationKey());
            }

        }
    }

    /**
     * Interface entry point with no view. It returns a map with success, message and data, where
     * data is the list of error maps and stays null when there are none. An empty or null id list
     * returns success at once without touching the database.
     */
    public Map<String, Object> auditOrUnauditInSinsurTask(List<Long> taskIds, SocialOperationEnum operationEnum) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("success", true);
        result.put("message", "success");
        result.put("data", null);
        if (taskIds != null && taskIds.size() != 0) {
            List<Map<String, Object>> errorResults = new ArrayList<>(taskIds.size());
            Set<Long> successTaskIds = new HashSet<>(16);

            try {
                // For "interface" calls, validate also takes a mutex lock on every task that
                // survives. The finally block releases exactly the ids left in successTaskIds.
                successTaskIds = this.validate(taskIds, operationEnum, "interface", errorResults);
                QFilter detailFilter = new QFilter("sinsurtask.id", "in", successTaskIds);
                DynamicObject[] detailDys = CAL_PERSON_HELPER.query("id,sinsurtask,calstatus,pushstatus,sinsurfilev.id,filenumberdb", detailFilter.toArray());
                List<DynamicObject> calPersons = Arrays.asList(detailDys);
                // Each call gets a fresh record id, so the detail service's progress tracking does
                // not clash with other runs.
                String recordId = UUID.randomUUID().toString();
                SocialTaskAuditOrUnauditService socialTaskAuditOrUnauditService = new SocialTaskAuditOrUnauditService(calPersons, recordId, operationEnum.getOperationKey());
                Map<String, List<String>> failFileNumbersBySinSurTaskNumber = socialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread();
                // Success means no person failed. Task-level rejections in errorResults do not
                // affect this flag, and the message is just "true" or "false" as text.
                result.put("success", failFileNumbersBySinSurTaskNumber.size() == 0);
                result.put("message", String.valueOf(failFileNumbersBySinSurTaskNumber.size() == 0));
                // Converts the per-task failed file numbers into error maps with code "2001" and
                // appends them to errorResults, next to the validation errors.
                this.dealErrorMsg(errorResults, calPersons, failFileNumbersBySinSurTaskNumber, operationEnum);
                SocialInsuranceCalHelper.updateSinsurTaskCalStatus(successTaskIds);
            } catch (Exception exception) {
                log.error(exception);
                result.put("success", false);
                result.put("message", exception.getMessage());
            } finally {
                // Runs even after an exception, so locks taken in validateMutexLock are not left
                // held. A task that failed to get its lock was already removed from the set and is
                // not released here.
                Iterator<Long> successTaskIdIterator = successTaskIds.iterator();

                while(successTaskIdIterator.hasNext()) {
                    Long successTaskId = successTaskIdIterator.next();
                    MutexServiceHelper.release("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
                }

            }

            if (errorResults.size() > 0) {
                result.put("data", errorResults);
            }

            return result;
        } else {
            result.put("message", "success");
            return result;
        }
    }

    /**
     * The order matters. Each step removes rejected ids from successTaskIds before the next step
     * runs, so one task gets at most one validation error. The mutex step comes last, so locks are
     * only taken for tasks that passed every other check.
     */
    private Set<Long> validate(List<Long> taskIds, SocialOperationEnum operationEnum, String invokeType, List<Map<String, Object>> errorResults) {
        Set<Long> successTaskIds = this.repeat(taskIds, errorResults);
        Map<Long, DynamicObject> sinSurTaskById = this.exist(errorResults, successTaskIds, operationEnum);
        this.validateCalculating(errorResults, successTaskIds, sinSurTaskById);
        this.validateClosedTask(errorResults, successTaskIds, sinSurTaskById, operationEnum);
        // Permission filtering applies only to page calls, and locking only to interface calls.
        // Any other invokeType skips both.
        if (HRStringUtils.equals(invokeType, "pageView")) {
            this.validateAuthorized(errorResults, successTaskIds, sinSurTaskById, operationEnum);
        }

        if (HRStringUtils.equals(invokeType, "interface")) {
            this.validateMutexLock(operationEnum, errorResults, successTaskIds, sinSurTaskById);
        }

        return successTaskIds;
    }

    /**
     * Keeps the first occurrence of each id. Every later duplicate adds its own error, so an id
     * listed three times gives two repeat errors.
     */
    private Set<Long> repeat(List<Long> taskIds, List<Map<String, Object>> errorResults) {
        Set<Long> successTaskIds = new HashSet<>(taskIds.size());
        Iterator<Long> taskIdIterator = taskIds.iterator();

        while(taskIdIterator.hasNext()) {
            Long taskId = taskIdIterator.next();
            if (!successTaskIds.add(taskId)) {
                log.info("param repeat taskId is {}", taskId);
                Map<String, Object> taskResult = this.genErrorMsg(taskId, HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrCode(), HCSIErrInfoEnum.COMMON_REPEAT_FAILED.getErrInfo(new Object[]{taskId}));
                errorResults.add(taskResult);
            }
        }

        return successTaskIds;
    }

    /**
     * Returns the map of every task that was found, including empty ones. Later steps look up task
     * numbers in this map, which works because every id still in successTaskIds has an entry here.
     */
    private Map<Long, DynamicObject> exist(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, SocialOperationEnum operationEnum) {
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id,number,personcount", (new QFilter("id", "in", successTaskIds)).toArray());
        // Collectors.toMap throws IllegalStateException if the query returns the same id twice.
        Map<Long, DynamicObject> sinSurTaskById = taskDys.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        Iterator<Long> iterator = successTaskIds.iterator();

        while(iterator.hasNext()) {
            Long taskId = iterator.next();
            DynamicObject dynamicObject = sinSurTaskById.get(taskId);
            Map<String, Object> taskResult;
            if (dynamicObject == null) {
                log.info("data cannot be queried, taskId is {}", taskId);
                taskResult = this.genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrCode(), HCSIErrInfoEnum.CAL_TASK_NOT_EXIST.getErrInfo(new Object[]{taskId}));
                errorResults.add(taskResult);
                iterator.remove();
            } else if (dynamicObject.getInt("personcount") == 0) {
                taskResult = this.genErrorMsg(taskId, HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrCode(), HCSIErrInfoEnum.CAL_TASK_IS_EMPTY.getErrInfo(new Object[]{dynamicObject.getString("number"), operationEnum.getOperationName()}));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }

        return sinSurTaskById;
    }

    /**
     * Tries to lock each remaining task under the task entity name, the task id and the operation
     * key. A task that cannot be locked is dropped and reported as busy with another operation.
     */
    private void validateMutexLock(SocialOperationEnum operationEnum, List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Iterator<Long> iterator = successTaskIds.iterator();

        while(iterator.hasNext()) {
            Long successTaskId = iterator.next();
            BaseResult<MutexLockInfo> require = MutexServiceHelper.require("hcsi_sinsurtask", String.valueOf(successTaskId), operationEnum.getOperationKey());
            if (!require.isSuccess()) {
                log.info("addMutexLock: Mutex error, taskId is {}", successTaskId);
                // The map lookup cannot return null here because exist removed every id that had
                // no task row.
                Map<String, Object> taskResult = this.genErrorMsg(successTaskId, HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrCode(), HCSIErrInfoEnum.CAL_TASK_OTHER_OPERATION.getErrInfo(new Object[]{sinSurTaskById.get(successTaskId).get("number")}));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }

    }

    /**
     * Delegates the decision to getCalculatingTaskIds, which looks at generation records and not
     * at the task row. Every calculating id is logged, reported and then removed from the success
     * set in one step.
     */
    private void validateCalculating(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById) {
        Set<Long> calculatingTaskIds = this.getCalculatingTaskIds(successTaskIds);
        Iterator<Long> calculatingTaskIdIterator = calculatingTaskIds.iterator();

        while(calculatingTaskIdIterator.hasNext()) {
            Long calculatingTaskId = calculatingTaskIdIterator.next();
            log.info("task calculating, taskId is {}", calculatingTaskId);
            Map<String, Object> taskResult = this.genErrorMsg(calculatingTaskId, HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), HCSIErrInfoEnum.CALCULATING_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(new Object[]{sinSurTaskById.get(calculatingTaskId).get("number")}));
            errorResults.add(taskResult);
        }

        successTaskIds.removeAll(calculatingTaskIds);
    }

    /**
     * Closed means taskstatus "1", the same test checkTaskIfShotDown uses for a single task.
     */
    private void validateClosedTask(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById, SocialOperationEnum operationEnum) {
        Set<Long> closedTaskIds = this.getClosedTaskIds(successTaskIds);
        Iterator<Long> closedTaskIdIterator = closedTaskIds.iterator();

        while(closedTaskIdIterator.hasNext()) {
            Long closedTaskId = closedTaskIdIterator.next();
            log.info("task status is closed, taskId is {}", closedTaskId);
            Map<String, Object> taskResult = this.genErrorMsg(closedTaskId, HCSIErrInfoEnum.CLOSED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), MessageFormat.format(ResManager.loadKDString("{0}：社保任务已关闭，不能进行{1}操作。", "SocialInsuranceCalService_20", "sit-hcsi-business"), sinSurTaskById.get(closedTaskId).get("number"), operationEnum.getOperationName()));
            errorResults.add(taskResult);
        }

        successTaskIds.removeAll(closedTaskIds);
    }

    /**
     * Any task missing from the authorized set is rejected, whether it failed the task-level rule
     * or simply has no visible person.
     */
    private void validateAuthorized(List<Map<String, Object>> errorResults, Set<Long> successTaskIds, Map<Long, DynamicObject> sinSurTaskById, SocialOperationEnum operationEnum) {
        Set<Long> authorizedTaskIds = this.getAuthorizedTaskIds(successTaskIds, operationEnum);
        Iterator<Long> iterator = successTaskIds.iterator();

        while(iterator.hasNext()) {
            Long successTaskId = iterator.next();
            if (!authorizedTaskIds.contains(successTaskId)) {
                log.info("task no authorized, taskId is {}", successTaskId);
                Map<String, Object> taskResult = this.genErrorMsg(successTaskId, HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrCode(), HCSIErrInfoEnum.UNAUTHORIZED_TASK_WHEN_AUDIT_AND_UNAUDIT.getErrInfo(new Object[]{sinSurTaskById.get(successTaskId).get("number")}));
                errorResults.add(taskResult);
                iterator.remove();
            }
        }

    }

    /**
     * Builds the error map shape shared by all validations: task id, error code and localized
     * message. The capacity of 16 is only a sizing hint.
     */
    private Map<String, Object> genErrorMsg(Long successTaskId, String code, String message) {
        Map<String, Object> taskResult = new HashMap<>(16);
        taskResult.put("sinSurTaskId", successTaskId);
        taskResult.put("code", code);
        taskResult.put("message", message);
        return taskResult;
    }

    /**
     * Groups the queried persons by task number so each failing task number can be mapped back to
     * its task id. The first person in a group supplies that id.
     */
    private void dealErrorMsg(List<Map<String, Object>> errorResults, List<DynamicObject> calPersons, Map<String, List<String>> failFileNumbersBySinSurTaskNumber, SocialOperationEnum operationEnum) {
        Map<String, List<DynamicObject>> calPersonByTaskNumbers = calPersons.stream().collect(Collectors.groupingBy(calPerson -> calPerson.getString("sinsurtask.number")));
        Iterator<Map.Entry<String, List<String>>> entryIterator = failFileNumbersBySinSurTaskNumber.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, List<String>> entry = entryIterator.next();
            String sinSurTaskNumber = entry.getKey();
            List<DynamicObject> calPersonList = calPersonByTaskNumbers.get(sinSurTaskNumber);
            long sinSurTaskId = calPersonList.get(0).getLong("sinsurtask.id");
            Map<String, Object> taskResult = new HashMap<>(16);
            taskResult.put("sinSurTaskId", sinSurTaskId);
            taskResult.put("code", "2001");
            List<String> failFileNumbers = entry.getValue();
            Iterator<String> failFileNumberIterator = failFileNumbers.iterator();

            while(failFileNumberIterator.hasNext()) {
                String failFileNumber = failFileNumberIterator.next();
                // The message list is fetched or created on each pass and put back afterwards. A
                // task T1 with failed files F1 and F2 therefore ends up as one map holding two
                // sinSurFileMessage entries.
                List<Map<String, String>> calPersonFailMsgs = (List<Map<String, String>>)taskResult.getOrDefault("sinSurFileMessage", new ArrayList<>());
                Map<String, String> calPersonFailMsg = new HashMap<>(16);
                calPersonFailMsg.put("sinSurFileNumber", failFileNumber);
                // Operations other than audit and unaudit add an entry that has only the file
                // number and no errorMsg.
                if (SocialOperationEnum.OP_AUDIT == operationEnum) {
                    calPersonFailMsg.put("errorMsg", operationEnum.getOperationName() + ResManager.loadKDString("失败", "SocialInsuranceCalService_17", "sit-hcsi-business") + '，' + ResManager.loadKDString("只有状态为已计算的社保档案才能进行审核操作", "SocialInsuranceCalService_19", "sit-hcsi-business"));
                } else if (SocialOperationEnum.OP_UNAUDIT == operationEnum) {
                    calPersonFailMsg.put("errorMsg", operationEnum.getOperationName() + ResManager.loadKDString("失败", "SocialInsuranceCalService_17", "sit-hcsi-business") + '，' + ResManager.loadKDString("只有状态为已审核且未推送算薪的社保档案才能进行反审核操作。", "SocialInsuranceCalService_21", "sit-hcsi-business"));
                }

                calPersonFailMsgs.add(calPersonFailMsg);
                taskResult.put("sinSurFileMessage", calPersonFailMsgs);
            }

            errorResults.add(taskResult);
        }

    }

    /**
     * Applies the permission rule in two stages. Tasks must first pass the task-level rule, then
     * keep only those with at least one person that passes the person-level rule. For example,
     * task 5 that passes the task rule but has no visible person is left out.
     */
    private Set<Long> getAuthorizedTaskIds(Set<Long> taskIds, SocialOperationEnum operationEnum) {
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and(SocialInsuranceCalHelper.getCalTaskAuthorizedDataRuleQFilter(operationEnum.getOperationKey()));
        DynamicObjectCollection detailDyColl = SINSUR_TASK_HELPER.queryOriginalCollection("id", taskFilter.toArray());
        Set<Long> authorizedTaskIds = detailDyColl.stream().map(detailDy -> detailDy.getLong("id")).collect(Collectors.toSet());
        // Returns early when no task passes the first stage, which skips the second query.
        if (authorizedTaskIds.isEmpty()) {
            return authorizedTaskIds;
        } else {
            QFilter detailFilter = new QFilter("sinsurtask.id", "in", authorizedTaskIds);
            detailFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(operationEnum.getOperationKey()));
            DynamicObjectCollection detailDysArr = CAL_PERSON_HELPER.queryOriginalCollection("sinsurtask.id", detailFilter.toArray());
            return detailDysArr != null && detailDysArr.size() != 0 ? detailDysArr.stream().map(detailDy -> detailDy.getLong("sinsurtask.id")).collect(Collectors.toSet()) : new HashSet<>(0);
        }
    }

    /**
     * The progress record goes into the cache before the form opens. The modal form only gets the
     * record id, so it reads the progress through that key. The detail work then runs and blocks
     * this call until it returns. Only after that are the task statuses and the per-user results
     * written.
     */
    private void auditOrUnauditSinsurCalPerson(Set<Long> taskIds, IFormView view, String recordId, String opKey) {
        ISITAppCache recordAppCache = SITAppCache.get(recordId);
        // Persons are limited by the person-level permission rule, so fileNum counts only files
        // this user may process.
        List<DynamicObject> detailDys = this.getCalPersons(taskIds, opKey);
        SocialTaskAuditProgressDTO socialTaskAuditProgressDTO = new SocialTaskAuditProgressDTO();
        // The progress starts with both counters at zero. The running detail service is given the
        // same recordId, which lets it track its work under that key.
        socialTaskAuditProgressDTO.setStatus(1);
        socialTaskAuditProgressDTO.setStartTime(new Date());
        socialTaskAuditProgressDTO.setTaskNum(taskIds.size());
        socialTaskAuditProgressDTO.setFileNum(detailDys.size());
        socialTaskAuditProgressDTO.setSuccess(0);
        socialTaskAuditProgressDTO.setFail(0);
        socialTaskAuditProgressDTO.setOpKey(opKey);
        recordAppCache.put(String.format(Locale.ROOT, "SocialTaskAuditProgress_%s", recordId), socialTaskAuditProgressDTO);
        recordAppCache.put("opKey", opKey);
        FormShowParameter taskAuditProgressForm = getTaskAuditProgressForm(recordId);
        view.showForm(taskAuditProgressForm);
        SocialTaskAuditOrUnauditService socialTaskAuditOrUnauditService = new SocialTaskAuditOrUnauditService(detailDys, recordId, opKey);
        Map<String, List<String>> failFileNumbers = socialTaskAuditOrUnauditService.auditOrUnauditDetailByMultiThread();
        // Runs after every detail is processed, so the task status reflects the new person
        // statuses.
        SocialInsuranceCalHelper.updateSinsurTaskCalStatus(taskIds);
        Long userId = RequestContext.get().getCurrUserId();
        String cacheKey = String.format(Locale.ROOT, "openResultWindowsParam_%s", userId);
        ISITAppCache userAppCache = SITAppCache.get(cacheKey);
        userAppCache.put("failFileNumbers", failFileNumbers);
        userAppCache.put("opKey", opKey);
        userAppCache.put("fileNum", detailDys.size());
    }

    /**
     * Returns a fixed-size list backed by the query array, so callers must not add to it or remove
     * from it.
     */
    private List<DynamicObject> getCalPersons(Collection<Long> taskIds, String opKey) {
        QFilter detailFilter = new QFilter("sinsurtask.id", "in", taskIds);
        QFilter authorizedDataRuleQFilter = SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey);
        detailFilter.and(authorizedDataRuleQFilter);
        DynamicObject[] detailDysArr = CAL_PERSON_HELPER.query("id,sinsurtask,calstatus,pushstatus,sinsurfilev.id,filenumberdb", detailFilter.toArray());
        return Arrays.asList(detailDysArr);
    }

    /**
     * Opens the progress page as a modal and passes recordId as a custom parameter. On close it
     * calls back into the task list plugin under the id "audit_progress_callback_id".
     */
    public static FormShowParameter getTaskAuditProgressForm(String recordId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hcsi_sinsurcalaudit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("recordId", recordId);
        formShowParameter.setCloseCallBack(new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", "audit_progress_callback_id"));
        return formShowParameter;
    }

    /**
     * Looks only at the newest generation record of each task, and treats the task as calculating
     * when that record has genstatus "0". For example, task 7 with records "1" (newest) then "0"
     * is not calculating. Tasks with no record at all are never included.
     */
    private Set<Long> getCalculatingTaskIds(Set<Long> taskIds) {
        Set<Long> countedTaskIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> calculatingTaskIds = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
        QFilter recordFilters = new QFilter("sinsurtask.id", "in", taskIds);
        // records are sorted newest first, so only the latest record of each task decides its state
        DynamicObject[] recordDys = recordHelper.queryOriginalArray("sinsurtask.id,genstatus", recordFilters.toArray(), "starttime desc");
        for (DynamicObject recordDy : recordDys) {
            long taskId = recordDy.getLong("sinsurtask.id");
            // countedTaskIds marks that a task's newest record has been seen, so older records of
            // the same task are skipped even when the newest one was not "0".
            if (!countedTaskIds.contains(taskId)) {
                if (SITStringUtils.equals(recordDy.getString("genstatus"), "0")) {
                    calculatingTaskIds.add(taskId);
                }

                countedTaskIds.add(taskId);
            }
        }

        return calculatingTaskIds;
    }

    private Set<Long> getClosedTaskIds(Set<Long> taskIds) {
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("taskstatus", "=", "1");
        DynamicObjectCollection taskDys = SINSUR_TASK_HELPER.queryOriginalCollection("id", taskFilter.toArray());
        return taskDys.stream().map(taskDy -> taskDy.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Convenience overload for callers with no permission failures. It passes an empty map, so
     * every failure counts as a functional one.
     */
    public void openResultWindows(IFormView view, Map<String, List<String>> batchFailFileNumbers, String opKey, int fileNum) {
        Map<String, List<String>> batchAuthorizedFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
        this.openResultWindows(view, batchFailFileNumbers, batchAuthorizedFailFileNumbers, opKey, fileNum);
    }

    public void openResultWindows(IFormView view, Map<String, List<String>> batchFailFileNumbers, Map<String, List<String>> batchAuthorizedFailFileNumbers, String opKey, int fileNum) {
        // This first value counts map entries, meaning task numbers, not files. It only decides
        // between the success toast and the detailed dialog, and it is recomputed per file below.
        int failNum = batchFailFileNumbers.size() + batchAuthorizedFailFileNumbers.size();
        // opName stays empty for any key other than audit or unaudit. The switch further down then
        // leaves the dialog title and the error list empty as well.
        String opName = "";
        switch(opKey) {
            case "donothing_audit":
                opName = ResManager.loadKDString("审核", "SocialInsuranceCalService_12", "sit-hcsi-business");
                break;
            case "donothing_unaudit":
                opName = ResManager.loadKDString("反审核", "SocialInsuranceCalService_13", "sit-hcsi-business");
                break;
            default:
                break;
        }

        String successMsg;
        if (failNum == 0) {
            successMsg = MessageFormat.format(ResManager.loadKDString("{0}成功。", "SocialInsuranceCalService_5", "sit-hcsi-business"), opName);
            view.showSuccessNotification(successMsg);
        } else {
            // Recounts failures per file. For example, with fileNum 10, functional {T1:[a,b]} and
            // permission {T2:[c]}, failNum becomes 3 and successNum becomes 7.
            failNum = 0;

            for (List<String> failFileNumbers : batchFailFileNumbers.values()) {
                failNum += failFileNumbers.size();
            }

            for (List<String> failFileNumbers : batchAuthorizedFailFileNumbers.values()) {
                failNum += failFileNumbers.size();
            }

            int successNum = fileNum - failNum;
            successMsg = "";
            String titleformat = "";
            // A view that is not a list is treated as the task list. isTaskList is true only on the
            // task list, and then each error message is prefixed with the task number as well as
            // the file number.
            String entityNumber = view instanceof IListView ? ((IListView)view).getBillFormId() : "hcsi_sinsurtask";
            boolean isTaskList = "hcsi_sinsurtask".equals(entityNumber);
            String entityName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
            String msg = SInsuranceInfoEnum.COMMON_DATA_NOT_HAS_DATA_RIGHT.getInfo(new Object[]{opName, entityName, opName});
            List<String> errorList = Lists.newArrayListWithExpectedSize(10);
            switch(opKey) {
                case "donothing_audit":
                    successMsg = ResManager.loadKDString("共{0}条档案，审核成功{1}条，失败{2}条。", "SocialInsuranceCalService_7", "sit-hcsi-business");
                    titleformat = MessageFormat.format(successMsg, fileNum, successNum, failNum);
                    // Permission failures are listed first, then functional failures. Both use the
                    // same flag to choose between task-qualified and file-only messages.
                    this.obtainAuthorErrMsg(batchAuthorizedFailFileNumbers, isTaskList, msg, errorList);
                    this.obtainErrMsg(batchFailFileNumbers, errorList, isTaskList, HCSIErrInfoEnum.AUDIT_FAILED_FOR_TASK, HCSIErrInfoEnum.AUDIT_FAILED_FOR_PERSON);
                    break;
                case "donothing_unaudit":
                    successMsg = ResManager.loadKDString("共{0}条档案，反审核成功{1}条，失败{2}条。", "SocialInsuranceCalService_9", "sit-hcsi-business");
                    titleformat = MessageFormat.format(successMsg, fileNum, successNum, failNum);
                    this.obtainAuthorErrMsg(batchAuthorizedFailFileNumbers, isTaskList, msg, errorList);
                    this.obtainErrMsg(batchFailFileNumbers, errorList, isTaskList, HCSIErrInfoEnum.UNAUDIT_FAILED_FOR_TASK, HCSIErrInfoEnum.UNAUDIT_FAILED_FOR_PERSON);
                    break;
                default:
                    break;
            }

            SocialInsuranceCalHelper.errorShowStyle(view, errorList, fileNum, opName, titleformat, "yellow");
        }

    }

    /**
     * Adds one message per failed file with the shared no-data-right text. It writes "task&file:
     * msg" on the task list and "file: msg" elsewhere.
     */
    private void obtainAuthorErrMsg(Map<String, List<String>> batchAuthorizedFailFileNumbers, boolean isTaskList, String msg, List<String> errorList) {
        batchAuthorizedFailFileNumbers.forEach((taskNumber, failFileNumbers) -> {
            failFileNumbers.stream().map((fileNumber) -> {
                return isTaskList ? MessageFormat.format("{0}&{1}：{2}", taskNumber, fileNumber, msg) : MessageFormat.format("{0}：{1}", fileNumber, msg);
            }).forEach(errorList::add);
        });
    }

    /**
     * Adds one message per failed file. The task-level enum takes the task number and file number,
     * and the person-level enum takes only the file number.
     */
    private void obtainErrMsg(Map<String, List<String>> batchFailFileNumbers, List<String> errorList, boolean isTaskList, HCSIErrInfoEnum taskErrInfo, HCSIErrInfoEnum personErrInfo) {
        batchFailFileNumbers.forEach((taskNumber, failFileNumbers) -> {
            failFileNumbers.stream().map((fileNumber) -> {
                return isTaskList ? taskErrInfo.getErrInfo(new Object[]{taskNumber, fileNumber}) : personErrInfo.getErrInfo(new Object[]{fileNumber});
            }).forEach(errorList::add);
        });
    }

    /**
     * Does nothing when detailIds is null. With fewer than 50000 ids the query filters on those
     * ids directly. With more, it loads every person of the given tasks and narrows the result in
     * memory with detailIds.contains.
     */
    public void auditOrUnauditBySelectedDetailIds(IFormView view, Collection<Long> taskIds, List<Long> detailIds, String opKey) {
        if (detailIds != null) {
            QFilter detailFilter = new QFilter("sinsurtask", "in", taskIds);
            if (detailIds.size() < 50000) {
                detailFilter = new QFilter("id", "in", detailIds);
            }
            // This query runs before the permission rule is added to detailFilter, so it returns
            // all matching persons. The next query, on the same filter after the rule is added,
            // returns only the permitted ones.
            DynamicObject[] currCalPersonDys = CAL_PERSON_HELPER.query("id,sinsurtask,sinsurtask.number,calstatus,pushstatus,sinsurfilev.id,filenumberdb", detailFilter.toArray());
            detailFilter.and(SocialInsuranceCalHelper.getCalPersonAuthorizedDataRuleQFilter(opKey));
            List<DynamicObject> authorizedCurrCalPersonDys = CAL_PERSON_HELPER.queryOriginalCollection("id", detailFilter.toArray());
            if (currCalPersonDys == null) {
                currCalPersonDys = new DynamicObject[0];
            }
            if (authorizedCurrCalPersonDys == null) {
                authorizedCurrCalPersonDys = Collections.emptyList();
            }

            // Keeps only the selected persons. This matters on the task-wide path, where the query
            // can return persons that were not selected.
            DynamicObject[] detailDys = Arrays.stream(currCalPersonDys).filter(calPersonDy -> detailIds.contains(calPersonDy.getLong("id"))).toArray(DynamicObject[]::new);
            Set<Long> authorizedDetailIds = authorizedCurrCalPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("id")).filter(detailIds::contains).collect(Collectors.toSet());
            List<Long> successDetailIds = Lists.newArrayListWithExpectedSize(10);
            DynamicObjectCollection detailCollection = new DynamicObjectCollection();
            Map<String, List<String>> batchFunctionFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<String>> batchAuthorizedFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
            this.addAuditOrUnauditFailListAndSave(opKey, detailDys, detailCollection, batchFunctionFailFileNumbers, batchAuthorizedFailFileNumbers, successDetailIds, authorizedDetailIds);
            // The total passed in is every selected person found, including unpermitted ones, so
            // permission failures count toward the failure total.
            this.openResultWindows(view, batchFunctionFailFileNumbers, batchAuthorizedFailFileNumbers, opKey, detailDys.length);
        }
    }

    /**
     * Sorts each person into permission failures, functional failures or changes, keyed by task
     * number. It then saves every changed person in one call. Persons are changed in place and
     * appended to the caller's detailCollection, and successDetailIds collects their sinsurfilev
     * ids.
     */
    public void addAuditOrUnauditFailListAndSave(String opKey, DynamicObject[] detailDys, DynamicObjectCollection detailCollection, Map<String, List<String>> batchFunctionFailFileNumbers, Map<String, List<String>> batchAuthorizedFailFileNumbers, List<Long> successDetailIds, Set<Long> authorizedDetailIds) {
        for (DynamicObject detailDy : detailDys) {
            String calStatus = detailDy.getString("calstatus");
            String pushStatus = detailDy.getString("pushstatus");
            long filevId = detailDy.getLong("sinsurfilev.id");
            String fileNumber = detailDy.getString("filenumberdb");
            String taskNumber = detailDy.getString("sinsurtask.number");
            List<String> fileNumbers;
            // The permission check comes first, so an unpermitted person never has its status
            // tested or changed.
            if (!authorizedDetailIds.contains(detailDy.getLong("id"))) {
                fileNumbers = batchAuthorizedFailFileNumbers.computeIfAbsent(taskNumber, key -> new ArrayList<>());
                fileNumbers.add(fileNumber);
            } else {
                boolean valid;
                // Audit needs calstatus "0" and sets it to "2". For example, a person at "0" is
                // saved at "2", while a person at "2" is reported as failed under its task number.
                if (SITStringUtils.equals(opKey, "donothing_audit")) {
                    if (SITStringUtils.equals(calStatus, "0")) {
                        valid = true;
                        detailDy.set("calstatus", "2");
                    } else {
                        valid = false;
                    }

                    if (valid) {
                        successDetailIds.add(filevId);
                        detailCollection.add(detailDy);
                    } else {
                        fileNumbers = batchFunctionFailFileNumbers.computeIfAbsent(taskNumber, key -> new ArrayList<>());
                        fileNumbers.add(fileNumber);
                    }
                } else {
                    // Any op key other than audit follows the unaudit rule. It needs calstatus "2"
                    // and a pushstatus of "notpush" or empty, then sets calstatus back to "0". A
                    // person with any other push status fails even when its calstatus is "2".
                    valid = SITStringUtils.equals(calStatus, "2") && (SITStringUtils.equals(pushStatus, "notpush") || SITStringUtils.isEmpty(pushStatus));
                    if (valid) {
                        detailDy.set("calstatus", "0");
                        successDetailIds.add(filevId);
                        detailCollection.add(detailDy);
                    } else {
                        fileNumbers = batchFunctionFailFileNumbers.computeIfAbsent(taskNumber, key -> new ArrayList<>());
                        fileNumbers.add(fileNumber);
                    }
                }
            }
        }

        // Runs once after the loop. Only persons that passed are in detailCollection unless the
        // caller put others there beforehand.
        CAL_PERSON_HELPER.save(detailCollection);
    }

    /**
     * Overload that treats every given person as permitted, by building the permitted set from
     * their own ids. Its local permission-failure map therefore always stays empty and is dropped
     * afterwards.
     */
    public void addAuditOrUnauditFailListAndSave(String opKey, DynamicObject[] detailDys, DynamicObjectCollection detailCollection, Map<String, List<String>> failDetailFileNumbers, List<Long> successDetailIds) {
        Map<String, List<String>> batchAuthorizedFailFileNumbers = Maps.newHashMapWithExpectedSize(16);
        Set<Long> authorizedDetailIds = Arrays.stream(detailDys).map(detailDy -> detailDy.getLong("id")).collect(Collectors.toSet());
        this.addAuditOrUnauditFailListAndSave(opKey, detailDys, detailCollection, failDetailFileNumbers, batchAuthorizedFailFileNumbers, successDetailIds, authorizedDetailIds);
    }

    public boolean checkTaskIfShotDown(IFormView view, List<Long> taskIds, String opName) {
        Long taskId;
        // Only the first id in the list is checked. An empty list or a null first id returns false
        // without querying.
        if (!CollectionUtils.isEmpty(taskIds) && (taskId = taskIds.get(0)) != null) {
            QFilter taskFilter = new QFilter("id", "=", taskId);
            DynamicObject[] taskDys = SINSUR_TASK_HELPER.query("taskstatus", taskFilter.toArray());
            for (DynamicObject taskDy : taskDys) {
                String taskStatus = taskDy.getString("taskstatus");
                // Any returned row with taskstatus "1" shows the closed tip and returns true.
                // Otherwise the method returns false and shows nothing.
                if (SITStringUtils.equals(taskStatus, "1")) {
                    view.showTipNotification(MessageFormat.format(ResManager.loadKDString("选中的社保任务已关闭，不能进行{0}操作。", "SocialInsuranceCalService_6", "sit-hcsi-business"), opName));
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }
}
