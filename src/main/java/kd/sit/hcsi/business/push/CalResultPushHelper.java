/*
 * Pushes social-insurance calculation results (hcsi_calperson rows) to a message queue, recalls
 * them, and tracks each run in an hcsi_insurpushlog record. checkPushedCalPersonDys picks the
 * eligible rows. generatePushRecordAndUpdatePersons then creates the log, marks the rows pushing
 * or recalling in one transaction, caches the task ids under the log id and passes the row ids to
 * sendPushMsg, which publishes them in batches on a pool thread. getCalPersonByIds builds the row
 * data sent for a batch, and updateLog takes results back under a distributed lock. updateLog adds
 * counts and entries and, once success plus fail reaches total, recomputes task statuses and
 * releases task mutexes. rePushFailedLog resends or fails logs that stay in progress without
 * updates.
 */
package kd.sit.hcsi.business.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService;
import kd.sdk.sit.hcsi.common.events.insurancedata.AfterInsuranceDataListEvent;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.insurancedata.service.InsuranceDataSynExtService;
import kd.sit.hcsi.business.sdk.KDSocInsuranceSdkHelper;
import kd.sit.hcsi.common.enums.SocialOperationEnum;
import kd.sit.sitbp.business.coderule.CodeRuleHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITAppCache;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SITStringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * Holds no state of its own; shared state lives in database rows, in the hcsi app cache entry
 * keyed by log id, and in the per-log distributed lock and per-task mutexes.
 */
public class CalResultPushHelper {

    private static final Log log = LogFactory.getLog(CalResultPushHelper.class);

    /**
     * Builds one map per hcsi_calperson id with file number, employee, person, period, the shared
     * batch id and a list of entry maps. Plugins may add query fields first and replace the
     * finished list afterwards. An empty ids list returns an empty list without querying or
     * calling plugins. Maps follow query order, not the order of ids, and ids without a row are
     * simply absent.
     */
    public static List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        List<Map<String, Object>> results = new ArrayList<>(ids.size());
        // 如果没有,返回空集合
        if (ids.size() == 0) {
            return results;
        }
        Set<String> selectFieldSet = new HashSet<>(16);
        // The same event type carries both plugin hooks; for this first hook only the field set is
        // filled, and the list and rows are null.
        AfterInsuranceDataListEvent buildSelectFieldEvent = new AfterInsuranceDataListEvent(
            selectFieldSet, null, null);
        // 0. 发布之前构建数据查询的字段
        invokeBeforeSelectFields(buildSelectFieldEvent);
        // Read back because a plugin may replace the set instead of adding to it;
        // buildSelectFields also accepts a null set.
        selectFieldSet = buildSelectFieldEvent.getSelectFieldSet();

        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        // Base field list; plugin fields are appended after it, e.g. an extra set {"x"} gives
        // "...,pushlog,x".
        String fields = "id,sinsurfilev.number,employee.id,employee.person.id,sinsurperiod.number,"
            + "sinsurperiod.perioddate,entryentity,entryentity.seq,entryentity.insuranceitem,entryentity.numvalue,"
            + "entryentity.amountvalue,entryentity.isnull,entryentity.currency,entryentity.storagetype,pushlog";

        String queryField = buildSelectFields(fields, selectFieldSet);
        DynamicObject[] calPersonDys = calpersonHelper.query(queryField, new QFilter("id", "in", ids).toArray());
        // Every map gets the batch id of the log that the first row's pushlog field points to, so
        // all ids passed in are expected to belong to the same push.
        String batchId = getBatchId(calPersonDys);
        for (DynamicObject dynamicObject : calPersonDys) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("id", dynamicObject.getLong("id"));
            data.put("filenumber", dynamicObject.getString("sinsurfilev.number"));
            data.put("employee", dynamicObject.getLong("employee.id"));
            data.put("person", dynamicObject.getLong("employee.person.id"));
            data.put("sinsurperiodnumber", dynamicObject.get("sinsurperiod.number"));
            data.put("perioddate", dynamicObject.getDate("sinsurperiod.perioddate"));
            data.put("batchid", batchId);
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> entryentityList = new ArrayList<>(10);
            // The list is put into the map before it is filled, so the entries added below show up
            // in the map.
            data.put("entryentity", entryentityList);
            for (DynamicObject entry : entryentity) {
                Map<String, Object> entrydata = new HashMap<>(16);
                entrydata.put("seq", entry.getInt("seq"));
                entrydata.put("insuranceitem", entry.getLong("insuranceitem.id"));
                entrydata.put("numvalue", entry.getBigDecimal("numvalue"));
                entrydata.put("amountvalue", entry.getBigDecimal("amountvalue"));
                entrydata.put("isnull", entry.getBoolean("isnull"));
                entrydata.put("currency", entry.getLong("currency.id"));
                entrydata.put("storagetype", entry.getString("storagetype"));
                entryentityList.add(entrydata);
            }
            results.add(data);
        }
        // The second hook gets the built list together with the raw rows, so a plugin can read any
        // extra fields it asked for.
        AfterInsuranceDataListEvent afterInsuranceDataListEvent = new AfterInsuranceDataListEvent(
            null, results, calPersonDys);
        invokeAfterInsuranceDataList(afterInsuranceDataListEvent);
        // Read back because the plugin may replace the list; whatever the event holds afterwards
        // is returned.
        return afterInsuranceDataListEvent.getInsuranceDataList();
    }

    /**
     * Returns fields unchanged for a null or empty set; otherwise appends each extra field after a
     * comma in the set's iteration order, without removing names that repeat base fields.
     */
    private static String buildSelectFields(String fields, Set<String> selectFieldSet) {
        if (selectFieldSet == null || selectFieldSet.size() == 0) {
            return fields;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(fields);
        for (String fieldStr : selectFieldSet) {
            sb.append(',').append(fieldStr);
        }
        return sb.toString();
    }

    /**
     * 调用插件前处理查询字段事件
     * @param args 事件参数
     */
    private static void  invokeBeforeSelectFields(AfterInsuranceDataListEvent args) {
        // The proxy wraps the default InsuranceDataSynExtService under the beforeBuildSelectFields
        // extension key. The lambda returns null because the event is changed in place and no
        // result is used.
        IInsuranceDataSynExtService extService = new InsuranceDataSynExtService();
        HRPluginProxy<IInsuranceDataSynExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IInsuranceDataSynExtService.class,
            "kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService#beforeBuildSelectFields", null);
        hrPluginProxy.callReplaceIfPresent(
            proxy -> {
                proxy.beforeBuildSelectFields(args);
                return null;
            }
        );
    }

    /**
     * 调用插件处理保险数据列表事件
     * @param args 事件参数
     */
    private static void  invokeAfterInsuranceDataList(AfterInsuranceDataListEvent args) {
        // Same pattern as invokeBeforeSelectFields, but keyed to afterInsuranceDataList, so
        // plugins registered for one hook never run for the other.
        IInsuranceDataSynExtService extService = new InsuranceDataSynExtService();
        HRPluginProxy<IInsuranceDataSynExtService> hrPluginProxy = HRPlugInProxyFactory.create(extService, IInsuranceDataSynExtService.class,
            "kd.sdk.sit.hcsi.business.extpoint.IInsuranceDataSynExtService#afterInsuranceDataList", null);
        hrPluginProxy.callReplaceIfPresent(
            proxy -> {
                proxy.afterInsuranceDataList(args);
                return null;
            }
        );
    }

    /**
     * Returns at once; a one-off task on the named pool does the publishing, so publish errors
     * stay on that thread and never reach the caller. Every message carries the same type, logId
     * and withhold settings, and only its ids differ.
     */
    public static void sendPushMsg(List<Long> ids, String type, Long logId, String withholdtype, String withholddate,
        Long payrollgroup) {
        ThreadPools.executeOnce("INSURANCE_CALRESULT_PUSHMSG_POOL_ASYNC", () -> {
            // 500条一组分片
            List<List<Long>> subList = Lists.partition(ids, 500);
            MessagePublisher publisher = MQFactory.get()
                    .createSimplePublisher("swc", "hsas_insurancedata_queue");
            try {
                for (List<Long> batchIds : subList) {
                    Map<String, Object> params = new HashMap<>(16);
                    params.put("ids", batchIds);
                    params.put("type", type);
                    params.put("logId", logId);
                    params.put("withholdtype", withholdtype);
                    params.put("withholddate", withholddate);
                    params.put("payrollgroup", payrollgroup);
                    publisher.publish(params);
                }
            } finally {
                publisher.close();
            }
        });
    }

    /**
     * Applies one batch of results to a push log. It adds success and failure counts, writes log
     * entries and updates each affected calculation row. When all rows are accounted for, it
     * recomputes task statuses and releases task mutexes. Calls for the same logId wait on a lock
     * named after it, so concurrent batches cannot overwrite each other's counts. Every exception
     * is logged, not thrown. successIds must not be null; failReasonMap may be.
     */
    public static void updateLog(String pushType, List<Long> successIds, Map<Long, String> failReasonMap, Long logId) {
        // 保存成功/失败的错误数据
        String lockKey = String.format(Locale.ROOT, "update_hcsi_pushlog_%s", logId);
        DLock lock = DLock.create(lockKey);
        try {
            // Waits up to 300000 ms. On timeout nothing is written, the log stays in progress with
            // an old modifytime, and rePushFailedLog can later pick it up.
            if (lock.tryLock(300000L)) {
                HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
                // The log is read inside the lock, so the counts this batch adds to are the latest
                // saved ones.
                DynamicObject pushLog = logHelper.queryOne(logId);
                updateLogField(successIds, failReasonMap, pushLog);
                // 查询计算结果表进行回填
                HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
                // Successful and failed ids are reloaded together with the fields addLogEntry
                // needs.
                List<Long> calpersonIds = new ArrayList<>(successIds);
                if (failReasonMap != null && failReasonMap.size() > 0) {
                    calpersonIds.addAll(failReasonMap.keySet());
                }
                DynamicObject[] calpersons = getCalpersonInfoForLogEntry(calpersonHelper, calpersonIds);
                // Changes pushLog and calpersons only in memory; nothing is stored until the
                // transaction below.
                addLogEntry(pushType, successIds, failReasonMap, pushLog, calpersonHelper, calpersons);
                // Log and rows are saved together in a new transaction. On failure both roll back,
                // the error is logged and the method returns, so the stored log stays in progress
                // for rePushFailedLog and the completion check below is not run.
                TXHandle txHandle = TX.requiresNew();
                try {
                    logHelper.updateOne(pushLog);
                    calpersonHelper.update(calpersons);
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error("更新推送日志报错：", e);
                    return;
                } finally {
                    txHandle.close();
                }

                // These are the counts updateLogField already raised in memory, so this test
                // agrees with the one that set the end time.
                int total = pushLog.getInt("total");
                int success = pushLog.getInt("success");
                int fail = pushLog.getInt("fail");
                // 已完成，更新任务的推送状态
                if (total == success + fail) {
                    // The task ids were stored under this key by
                    // generatePushRecordAndUpdatePersons when the push started.
                    List taskIds = SITAppCache.get("hcsi").get(String.format(Locale.ROOT,
                            "log_with_tasks_cache_%s", logId), List.class);
                    updateInsurTaskPushStatusAndCount(taskIds);
                    if (taskIds != null) {
                        // 业务处理都已完成，释放任务的互斥锁
                        for (Object taskId : taskIds) {
                            // Type "1" releases the donothing_push mutex of each task; any other
                            // type releases donothing_unpush, the same operation keys
                            // checkPushedCalPersonDys uses for permission rules.
                            if (SITStringUtils.equals(pushType, "1")) {
                                MutexHelper.release("hcsi_sinsurtask", "donothing_push",
                                        String.valueOf(taskId));
                            } else {
                                MutexHelper.release("hcsi_sinsurtask", "donothing_unpush",
                                        String.valueOf(taskId));
                            }
                        }
                    }
                }
            } else {
                log.error("获取分布式锁超时");
            }
        } catch (Exception ex) {
            log.error("更新推送日志报错", ex);
        } finally {
            lock.close();
        }
    }

    /**
     *
     * @param sinsurTaskIds
     * 任务id集合
     */
    private static void updateInsurTaskPushStatusAndCount(Collection<Long> sinsurTaskIds) {

        // 1. 查询相关记录的计算结果
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
        // Recomputes each task's pushstatus and pushcount from all of its calculation rows, not
        // just the current batch. It returns without saving when no row matches.
        QFilter filter = new QFilter("sinsurtask", "in", sinsurTaskIds);
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,pushstatus", new QFilter[] {filter});

        if (CollectionUtils.isEmpty(calPersons)) {
            return;
        }

        // 2. 计算所有任务上计算结果的状态集合和已推送条数
        HashedMap taskPushStatusMap = new HashedMap(sinsurTaskIds.size());
        // taskPushStatusMap holds the distinct row statuses per task id, taskPushedCountMap the
        // number of pushed rows. E.g. rows pushed, pushed and notpush for task 7 give
        // taskPushStatusMap {7: [pushed, notpush]} and taskPushedCountMap {7: 2}.
        HashedMap taskPushedCountMap = new HashedMap(sinsurTaskIds.size());
        for (DynamicObject calPerson : calPersons) {
            String pushStatus = calPerson.getString("pushstatus");
            Long sinsurTaskId = calPerson.getLong("sinsurtask.id");
            // 2.1 记录状态集合
            Set<String> pushStatusSet = (Set<String>)taskPushStatusMap.computeIfAbsent(sinsurTaskId, key -> new HashSet<>(3));
            pushStatusSet.add(pushStatus);
            // 2.2 记录已推送条数
            if ("pushed".equals(pushStatus)) {
                taskPushedCountMap.put(sinsurTaskId, (Integer)taskPushedCountMap.getOrDefault(sinsurTaskId, 0) + 1);
            }
        }

        // 3. 更新任务上的推送状态和已推送数量
        helper.setEntityName("hcsi_sinsurtask");
        DynamicObject[] sinsurTasks = helper.query("id,pushstatus,pushcount", new QFilter[] {new QFilter("id", "in", sinsurTaskIds)});
        if (sinsurTasks == null || sinsurTasks.length == 0) {
            return;
        }
        // 3.1 逐条处理
        for (DynamicObject sinsurTask : sinsurTasks) {
            Long sinsurTaskId = sinsurTask.getLong("id");
            // A task without pushed rows gets 0 instead of keeping an older count.
            sinsurTask.set("pushcount", taskPushedCountMap.getOrDefault(sinsurTaskId, 0));
            // A task with no rows gets an empty set and so status 0. Statuses other than notpush
            // and pushed fall into the last branch, e.g. {pushed, recalling} gives 1.
            Set<String> pushStatusSet = (Set<String>)taskPushStatusMap.getOrDefault(sinsurTaskId, new HashSet(0));
            // 1）无记录或记录全部未推送时，任务为未推送；
            // 2）记录全部已推送时，任务为已推送；
            // 3）其余情况任务为部分推送。
            if (pushStatusSet.size() == 0 || (pushStatusSet.size() == 1 && pushStatusSet.contains("notpush"))) {
                sinsurTask.set("pushstatus", "0");
            } else if (pushStatusSet.size() == 1 && pushStatusSet.contains("pushed")) {
                sinsurTask.set("pushstatus", "2");
            } else {
                sinsurTask.set("pushstatus", "1");
            }
        }

        // Saved on its own; updateLog calls this after its transaction has closed, so this save is
        // not rolled back with it.
        helper.save(sinsurTasks);
    }

    /**
     * 更新日志表头的已成功条数, 失败条数, 完成时的推送状态
     * @param successIds 成功记录id集合
     * @param failReasonMap 失败记录id和失败原因的映射
     * @param pushLog 推送日志
     */
    private static void updateLogField(List<Long> successIds, Map<Long, String> failReasonMap, DynamicObject pushLog) {
        // Adds this batch to the stored counts; total is written back unchanged. E.g. total 10,
        // success 6 and fail 1, plus 2 successes and 1 failure, gives 8 and 2. Then 10 == 8 + 2
        // sets the end time and status 1. A null failReasonMap counts as no failures.
        int total =  pushLog.getInt("total");
        int success =  pushLog.getInt("success");
        int fail =  pushLog.getInt("fail");
        success = successIds.size() + success;
        if (failReasonMap != null) {
            fail += failReasonMap.size();
        }
        pushLog.set("total", total);
        pushLog.set("success", success);
        pushLog.set("fail", fail);
        // modifytime is refreshed on every batch, which keeps rePushFailedLog from treating a log
        // that is still receiving results as stale.
        pushLog.set("modifytime", new Date());
        if (total == success + fail) {
            // 已完成
            pushLog.set("endtime", new Date());
            pushLog.set("pushstatus", "1");
        }
    }

    /**
     * 更新计算结果分录里面的推送状态,推送批次信息
     *     当前推送失败,清空推送的日志关联和批次号;
     *     当前取消失败,增加到取消失败记录里面;
     * @param type
     * 推送类型:1表示推送,2表示取消
     * @param successIds
     * 成功推送/取消推送的记录id集合
     * @param failReasonMap
     * 推送/取消失败的记录id集合和失败原因的映射
     * @param pushLog
     * 推送/取消推送的日志
     * @param calpersonHelper
     * 核算结果HelperService
     * @param calpersons
     * 所有核算记录
     */
    private static void addLogEntry(String type, List<Long> successIds, Map<Long, String> failReasonMap, DynamicObject pushLog, HRBaseServiceHelper calpersonHelper, DynamicObject[] calpersons) {
        // The log metadata is needed to create rows of its entry entities.
        MainEntityType metatype = EntityMetadataCache.getDataEntityType("hcsi_insurpushlog");
        // The batch id comes from the log that the first row's pushlog points to, which
        // generatePushRecordAndUpdatePersons set when the push started.
        String batchId = getBatchId(calpersons);
        EntityType entityType;
        // A type other than "1" or "2" adds no entries and leaves the rows unchanged, though
        // updateLog still saves them.
        switch (type) {
            case "1":
                // For a push only failures get a pushfailentity row; successes only change the
                // calculation row.
                entityType = metatype.getAllEntities().get("pushfailentity");
                DynamicObjectCollection pushfailentity = pushLog.getDynamicObjectCollection("pushfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    // Presence of the key decides here, so a failure whose reason is null is still
                    // recorded as a failure.
                    if (failReasonMap != null && failReasonMap.containsKey(id)) {
                        // 推送失败,不需要记录批次号,清空推送批次号;
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("pushfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("pushfailemployee", calperson.getLong("employee.id"));
                        instance.set("pushfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("pushfailcalperson", calperson.getLong("id"));
                        instance.set("pushfailstatus", "0");
                        instance.set("pushfailreason", failReasonMap.get(calperson.getLong("id")));
                        // The failure entry keeps the batch id even though the row's own batch id
                        // is cleared below.
                        instance.set("pushfailbatchid", batchId);
                        // 改回未推送
                        calperson.set("pushstatus", "notpush");
                        calperson.set("batchid", null);
                        calperson.set("pushlognew", null);
                        pushfailentity.add(instance);
                    } else {
                        // 记录成功更新已推送,增加批次号
                        calperson.set("pushstatus", "pushed");
                        // pushlognew records the log of the last successful push; pushlog, set
                        // when the push started, is left as it is.
                        calperson.set("pushlognew", pushLog.getLong("id"));
                        calperson.set("batchid", batchId);
                    }
                }
                break;

            case "2":
                // 取消推送,增加到取消推送日志里面
                entityType = metatype.getAllEntities().get("calllentity");
                EntityType callfailentityType = metatype.getAllEntities().get("callfailentity");
                DynamicObjectCollection calllentity = pushLog.getDynamicObjectCollection("calllentity");
                DynamicObjectCollection callfailentity = pushLog.getDynamicObjectCollection("callfailentity");
                for (DynamicObject calperson : calpersons) {
                    long id = calperson.getLong("id");
                    // Unlike the push branch, an id mapped to a null message counts as a success
                    // here.
                    String errMsg =  failReasonMap == null ? null : failReasonMap.get(id);
                    if (errMsg != null) {
                        DynamicObject instance = (DynamicObject) callfailentityType.createInstance();
                        instance.set("callfailsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callfailemployee", calperson.getLong("employee.id"));
                        instance.set("callfailsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callfailcalperson", calperson.getLong("id"));
                        instance.set("callfailstatus", "0");
                        instance.set("callfailreason", errMsg);
                        instance.set("callfailbatchid", batchId);
                        callfailentity.add(instance);
                        // 改回已推送
                        calperson.set("pushstatus", "pushed");
                    } else {
                        DynamicObject instance = (DynamicObject) entityType.createInstance();
                        instance.set("callsinsurfile", calperson.getLong("sinsurfilev.id"));
                        instance.set("callemployee", calperson.getLong("employee.id"));
                        instance.set("callsinsurperiod", calperson.getLong("sinsurperiod.id"));
                        instance.set("callcalperson", calperson.getLong("id"));
                        instance.set("callstatus", "1");
                        instance.set("callbatchid", batchId);
                        calllentity.add(instance);
                        // 清除已推送状态
                        calperson.set("pushstatus", "notpush");
                        // A recalled row loses its batch id and last push log, the same as a
                        // failed push.
                        calperson.set("batchid", null);
                        calperson.set("pushlognew", null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查询生成日志分录所需的核算记录信息
     *
     * @param calpersonHelper HelperService
     * @param ids ids
     * @return DynamicObject[]
     */
    private static DynamicObject[] getCalpersonInfoForLogEntry(HRBaseServiceHelper calpersonHelper, Collection<Long> ids) {
        // pushlog is loaded because getBatchId reads it from the first row; batchid, pushstatus
        // and pushlognew are loaded so the update call can store the values addLogEntry sets.
        return calpersonHelper.query("id,sinsurfilev.id,employee.id,sinsurperiod.id,batchid,pushstatus,pushlognew.id,pushlog",
                new QFilter("id", "in", ids).toArray());
    }

    /**
     * Formats the current local time as yyyyMMddHHmmss, 14 digits with no separators, using a new
     * formatter on each call.
     */
    private static String getStringDate() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(currentTime);
    }

    /**
     * Starts a push or recall. It builds a log with a new global id and a coded batch number,
     * marks each given row pushing or recalling and points its pushlog at the log. It saves log
     * and rows in one new transaction and only then sends the row ids. An exception during saving
     * is rethrown after rollback, so no message goes out. The log's total is the row count, which
     * updateLog later compares with success plus fail.
     */
    public static void generatePushRecordAndUpdatePersons(String pushType, DynamicObject[] socInsurancePersonDys,
                                                          Collection<Long> socInsuranceCalIds, String withholdtype, String withholddate, Long payrollgroup) {
        HRBaseServiceHelper pushLogHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        DynamicObject pushLogDy = pushLogHelper.generateEmptyDynamicObject();

        long logId = DB.genGlobalLongId();
        // The coding rule runs on the still-empty log object, before initPushLog fills it.
        String batchId = CodeRuleHelper.getNumber(pushLogDy, null);
        initPushLog(pushLogDy, logId, pushType, batchId, socInsurancePersonDys.length, withholdtype, withholddate, payrollgroup);

        // pushLogDy.getLong("id") equals logId here, because initPushLog has just set it.
        updateInsurancePersonPushStatus(socInsurancePersonDys, pushType, pushLogDy.getLong("id"));

        // 保存日志和更新计算结果最新推送日志
        TXHandle txHandle = TX.requiresNew();
        try {
            pushLogHelper.saveOne(pushLogDy);
            HRBaseServiceHelper personHelper = new HRBaseServiceHelper("hcsi_calperson");
            personHelper.update(socInsurancePersonDys);
            // updateLog reads this entry under the same key once every row is reported. The cache
            // write is outside the database, so a rollback does not remove it.
            SITAppCache.get("hcsi").put(String.format(Locale.ROOT,
                    "log_with_tasks_cache_%s", logId), socInsuranceCalIds);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

        // 异步发送推送消息
        List<Long> personIds = Arrays.stream(socInsurancePersonDys)
                .map(personDy -> personDy.getLong("id"))
                .collect(Collectors.toList());
        // Called after the transaction has closed, so the log and the rows' pushing or recalling
        // state are already committed before any message is published.
        sendPushMsg(personIds, pushType, logId, withholdtype, withholddate, payrollgroup);
    }

    /**
     *
     * @param socInsurancePersonDys
     * 核算记录
     * @param pushType
     * 推送类型：1表示推送，2表示取消推送
     * @param pushLogId
     * 推送日志id
     */
    private static void updateInsurancePersonPushStatus(DynamicObject[] socInsurancePersonDys, String pushType, long pushLogId)     {
        // Any type other than "1" sets recalling, not only "2". Changes are made in memory; the
        // caller saves them.
        for (DynamicObject socInsurancePersonDy : socInsurancePersonDys) {
            // 设置推送状态
            if (SITStringUtils.equals(pushType, "1")) {
                socInsurancePersonDy.set("pushstatus", "pushing");
            } else {
                socInsurancePersonDy.set("pushstatus", "recalling");
            }
            // 设置最新推送日志
            socInsurancePersonDy.set("pushlog", pushLogId);
        }

    }

    /**
     * 初始化推送日志
     *
     * @param pushLogDy
     * 推送日志动态对象
     * @param logId
     * 推送日志id
     * @param pushType
     * 推送类型：1表示推送，2表示取消推送
     * @param batchId
     * 批次号
     * @param personAccount
     * 记录总条数
     * @param withholddateStr
     * 归属期间
     */
    private static void initPushLog(DynamicObject pushLogDy, long logId, String pushType, String batchId,
        int personAccount, String withholdtype, String withholddateStr, Long payrollgroup) {
        // Creator and modifier are both the current request user, and start, modify and create
        // times share one timestamp.
        long currUserId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();

        // 日志编号：推送为P+批次号，取消推送为R+批次号
        if (SITStringUtils.equals(pushType, "1")) {
            // A pushType other than "1" or "2" leaves the log number unset.
            pushLogDy.set("number", "P" + batchId);
        } else if (SITStringUtils.equals(pushType, "2")) {
            pushLogDy.set("number", "R" + batchId);
        }
        // 设置日志id
        pushLogDy.set("id", logId);
        // 推送类型
        pushLogDy.set("pushtype", pushType);
        // 进行中
        pushLogDy.set("pushstatus", "0");
        // 总缴纳条数
        pushLogDy.set("total", personAccount);
        // 已成功条数
        pushLogDy.set("success", 0);
        // 失败条数
        pushLogDy.set("fail", 0);
        // 操作人
        pushLogDy.set("creator", currUserId);
        // 操作日期
        pushLogDy.set("starttime", currentDate);
        // 批次号--后续核算结果关联这个
        pushLogDy.set("batchid", batchId);
        pushLogDy.set("modifier", currUserId);
        // 修改人和修改时间
        pushLogDy.set("modifytime", currentDate);
        // 创建时间
        pushLogDy.set("createtime", currentDate);
        pushLogDy.set("withholdtype", withholdtype);
        pushLogDy.set("payrollgroup", payrollgroup);
        Date withholddate = null;
        // A null or empty month string stores a null withholddate. Otherwise the text must match
        // yyyy-MM, and a parse error becomes a KDBizException with an empty error code.
        if (SITStringUtils.isNotEmpty(withholddateStr)) {
            try {
                withholddate = SITDateTimeUtils.parseDate(withholddateStr, "yyyy-MM");
            } catch (ParseException e) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        pushLogDy.set("withholddate", withholddate);
        // repushnum starts at 0 and rePushFailedLog raises it on each resend.
        pushLogDy.set("repushnum", 0);
    }

    /**
     * 检查待操作计算记录数据. 若待推送,则检查非空,已推送和状态符合条件的记录
     * @param calPersonIds
     * @param pushType
     * @param couldPushedCalPersonDys
     * @param entityNumber
     * @return
     */
    public static ApiResult checkPushedCalPersonDys(Collection<Long> calPersonIds, String pushType, List<DynamicObject> couldPushedCalPersonDys, String entityNumber) {
        // Appends each row that passes to couldPushedCalPersonDys and returns success only if no
        // row failed. The result data always holds errInfo messages and errCalPeronIds, filled in
        // the same order.
        ApiResult apiResult = new ApiResult();
        JSONObject errInfoJson = new JSONObject();
        apiResult.setData(errInfoJson);
        List<String> errInfo = new ArrayList<>(10);
        List<Long> errCalPeronIds = new ArrayList<>(10);
        errInfoJson.put("errInfo", errInfo);
        errInfoJson.put("errCalPeronIds", errCalPeronIds);
        HRBaseServiceHelper calPersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        // Queried before the permission rules are added to filter, so rows outside the user's data
        // rules still reach the loop and get a message.
        DynamicObject[] personDys = calPersonHelper.query(
                "id,sinsurfilev.number,pushstatus,pushlog,batchid,calstatus,sinsurtask.id,pushlognew.id",
                filter.toArray());

        String operateKey = null;
        // The operate key selects the data rules that apply; other types leave it null.
        if ("1".equals(pushType)) {
            operateKey = "donothing_push";
        } else if ("2".equals(pushType)) {
            operateKey = "donothing_unpush";
        }

        List<QFilter> authorizedDataRuleQFilters =
            SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", "hcsi_calperson", operateKey);
        // If no rules are returned, the condition 1 != 1 makes the permission query return
        // nothing, so every row fails the permission check.
        if (authorizedDataRuleQFilters != null) {
            authorizedDataRuleQFilters.forEach(filter::and);
        } else {
            // 无数据权限
            filter.and(new QFilter("1", "!=", 1));
        }
        DynamicObjectCollection hasPermDatas = calPersonHelper.queryOriginalCollection("id", filter.toArray());
        Set<Long> hasPermIds = hasPermDatas.stream().map(
            o -> o.getLong("id")
        ).collect(Collectors.toSet());

        boolean isPushBizModel = KDSocInsuranceSdkHelper.PUSH_AND_RECALL_TYPE_SET.contains(pushType);
        // 若推送/取消推送bizmodel为空
        if (personDys == null || personDys.length == 0 || !isPushBizModel || HRStringUtils.isEmpty(entityNumber)) {
            apiResult.setSuccess(false);
            apiResult.setMessage(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrInfo());
            apiResult.setErrorCode(CalApiResultErrInfoEnum.CAL_PERSON_PUSH_PARAMS_ERROR.getErrCode());
            return apiResult;
        }

        for (DynamicObject personDy : personDys) {
            String pushStatusInDb = personDy.getString("pushstatus");
            String calStatusInDb = personDy.getString("calstatus");
            String sinsurFileNumber = personDy.getString("sinsurfilev.number");
            Long calPersonId = personDy.getLong("id");
            // Status is checked before permission, so a row failing both gets only the status
            // message.
            if (SITStringUtils.equals(pushType, "1")) {
                // 推送，只有计算成功，状态为未推送的才能推送
                if (!(SITStringUtils.equals(pushStatusInDb, "notpush") && SITStringUtils.equals(calStatusInDb, "2"))) {
                    errInfo.add(HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            } else if (SITStringUtils.equals(pushType, "2")) {
                // 取消推送，只有已推送的才能取消推送
                if (!SITStringUtils.equals(pushStatusInDb, "pushed")) {
                    errInfo.add(HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrInfo(sinsurFileNumber));
                    errCalPeronIds.add(calPersonId);
                    continue;
                }
            }

            if (!hasPermIds.contains(personDy.getLong("id"))) {
                if (SITStringUtils.equals(pushType, "2")) {
                    errInfo.add(HCSIErrInfoEnum.NO_PERM_DATA_TO_UNPUSH.getErrInfo(sinsurFileNumber));
                }else{
                    errInfo.add(HCSIErrInfoEnum.NO_PERM_DATA_TO_PUSH.getErrInfo(sinsurFileNumber));
                }
                errCalPeronIds.add(calPersonId);
                continue;
            }

            couldPushedCalPersonDys.add(personDy);
        }
        // Any failure returns success false with an empty message and the push or recall condition
        // code, even when every failure was a permission one. Rows that passed remain in
        // couldPushedCalPersonDys.
        if (errInfo.size() > 0) {
            String errorCode = SITStringUtils.equals(pushType, "1") ? HCSIErrInfoEnum.CAL_PERSON_COULD_PUSH_SALARY_CONDITION.getErrCode()
                : HCSIErrInfoEnum.CAL_PERSON_COULD_CANCEL_PUSH_SALARY_CONDITION.getErrCode();
            apiResult.setSuccess(false);
            apiResult.setMessage("");
            apiResult.setErrorCode(errorCode);
            return apiResult;
        } else {
            // ApiResult.success wraps the same JSON, whose two lists are empty at this point.
            return ApiResult.success(errInfoJson);
        }
    }

    /**
     * Writes one operation log entry for entityName: the push name and text for type "1", the
     * recall ones for any other type.
     */
    public static void addPushOperateLog(String pushType, String entityName) {
        // 添加操作日志
        AppLogInfo logInfo = new AppLogInfo();
        // 设置主数据AppId
        logInfo.setBizAppID("2AXKDRPJUQ77");
        // 设置主数据实体Number
        logInfo.setBizObjID(entityName);

        if (SITStringUtils.equals(pushType, "1")) {
            logInfo.setOpName(SocialOperationEnum.OP_PUSH.getOperationName());
            // "已成功发起推送"
            logInfo.setOpDescription(ResManager.loadKDString("已成功发起推送", "CalResultPushHelper_0", "sit-hcsi-business"));
        } else {
            logInfo.setOpName(SocialOperationEnum.OP_UNPUSH.getOperationName());
            // "已成功发起撤回"
            logInfo.setOpDescription(ResManager.loadKDString("已成功发起撤回", "CalResultPushHelper_1", "sit-hcsi-business"));
        }
        LogServiceHelper.addLog(logInfo);
    }

    /**
     * Opens the push log list in a new main tab through the generic bos_list form, with rights set
     * to true.
     */
    public static ListShowParameter getPushLogListForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("hcsi_insurpushlog");
        listShowParameter.setFormId("bos_list");
        listShowParameter.setHasRight(true);
        return listShowParameter;
    }

    /**
     * Opens hcsi_pushstart as a modal form. dataIds travels as a JSON array string in the custom
     * parameter of that name, and closing the form calls back the named task list plugin with the
     * key hcsi_pushstart.
     */
    public static FormShowParameter getPushStartForm(List<Long> dataIds) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId("hcsi_pushstart");
        parameter.setCloseCallBack(
            new CloseCallBack("kd.sit.hcsi.formplugin.web.cal.task.SocialInsuranceTaskList", "hcsi_pushstart"));
        parameter.setCustomParam("dataIds", JSON.toJSONString(dataIds));
        return parameter;
    }

    /**
     * Finds logs still in progress (status 0) whose modifytime is more than 180000 ms old and
     * whose repushnum is at most 5. E.g. repushnum 4 is resent and becomes 5; the next stale run
     * then fails the log through setLogFail. That completes the log, so it is not selected again.
     */
    public static void rePushFailedLog() {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        // 取出进行中且超过3分钟未更新的推送日志信息
        QFilter qFilter = new QFilter("pushstatus", "=", "0");
        Date date = new Date(System.currentTimeMillis() - 180000);
        qFilter.and(new QFilter("modifytime", "<", date));
        qFilter.and(new QFilter("repushnum", "<=", 5));
        DynamicObject[] failLogs =
            logHelper.query("id,pushtype,repushnum,withholddate,withholdtype,payrollgroup.id", qFilter.toArray());
        for (DynamicObject failLog : failLogs) {
            int repushnum = failLog.getInt("repushnum");
            if (repushnum < 5) {
                resendLogMsg(failLog);
            } else {
                setLogFail(failLog);
            }
        }
    }

    /**
     * Reports every row of this log still pushing or recalling as failed, with a generic system
     * error, through updateLog with no successes. If those were all the rows left, success plus
     * fail reaches total and the log and its tasks complete.
     */
    private static void setLogFail(DynamicObject failLog) {
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        long logId = failLog.getLong("id");
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));
        DynamicObject[] pushDatas = calpersonHelper.query("pushstatus", filter.toArray());
        String pushType = failLog.getString("pushtype");
        String errMsg = ResManager.loadKDString("系统错误，请联系管理员", "CalResultPushHelper_2", "sit-hcsi-business");
        Map<Long, String> errMap = Arrays.stream(pushDatas)
            .collect(Collectors.toMap(pushData -> pushData.getLong("id"), pushData -> errMsg,
                // 键重复时保留旧值
                (oldVal, newVal) -> oldVal));
        updateLog(pushType, new ArrayList<>(10), errMap, logId);
    }

    /**
     * Resends only the rows of this log still pushing or recalling; if none remain, the empty list
     * publishes nothing. repushnum is raised and saved before sending, so a failing resend still
     * counts toward the limit.
     */
    private static void resendLogMsg(DynamicObject failLog) {
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hcsi_insurpushlog");
        HRBaseServiceHelper calpersonHelper = new HRBaseServiceHelper("hcsi_calperson");
        long logId = failLog.getLong("id");
        QFilter filter = new QFilter("pushlog", "=", logId);
        filter.and("pushstatus", "in", Arrays.asList("pushing", "recalling"));
        DynamicObject[] pushDatas = calpersonHelper.query("id", filter.toArray());
        List<Long> personIds =
            Arrays.stream(pushDatas).map(pushData -> pushData.getLong("id")).collect(Collectors.toList());
        // 未超过次数，可以进行重试
        failLog.set("repushnum", failLog.getInt("repushnum") + 1);
        logHelper.saveOne(failLog);
        String withholdtype = failLog.getString("withholdtype");
        Date withholddate = failLog.getDate("withholddate");
        Long payrollgroup = failLog.getLong("payrollgroup.id");
        // withholddate goes back to a yyyy-MM string, the same form initPushLog parses.
        sendPushMsg(personIds, failLog.getString("pushtype"), logId, withholdtype,
            SITDateTimeUtils.format(withholddate, "yyyy-MM"), payrollgroup);
    }

    /**
     * Returns the batch id of the push log that the first object's pushlog field points to. It
     * returns null for a null or empty array or a missing log; later elements are never read.
     */
    private static String getBatchId(DynamicObject[] dynamicObjects) {
        String batchId = null;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            QFilter filter = new QFilter("id", "=", dynamicObjects[0].getLong("pushlog"));
            DynamicObject pushLogDy = new HRBaseServiceHelper("hcsi_insurpushlog").queryOriginalOne("batchid", filter.toArray());
            if (pushLogDy != null) {
                batchId = pushLogDy.getString("batchid");
            }
        }
        return batchId;
    }
}
