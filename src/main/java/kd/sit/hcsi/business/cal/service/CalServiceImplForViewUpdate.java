/*
 * Resets calculation tasks that an operation view sends with their welfare file ids, with calType
 * "4" and the caller's opKey. checkDataForBase loads the tasks and reads the task-to-file map from
 * extendParams under "calTaskToFileMap". It loads each distinct file once and builds both the
 * period/company task table and taskIdAndRefHisFileMap. Unlike the remote-call services, it takes
 * no lock and returns whatever filterCallingTask returns.
 */
package kd.sit.hcsi.business.cal.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 操作视图传入任务Id和福利档案Id, 重置计算任务
 **/
public class CalServiceImplForViewUpdate extends AbsCalService {

    protected static final Log log = LogFactory.getLog(CalServiceImplForViewUpdate.class);

    private Set<Long> taskIds;

    /**
     * 构造函数
     *
     * @param pageId       pageId
     * @param taskIds      需要计算的任务id集合
     * @param extendParams 计算服务额外的参数
     * @param opKey        操作标识
     */
    public CalServiceImplForViewUpdate(String pageId, Set<Long> taskIds, Map<String, Object> extendParams, String opKey) {
        super(pageId, new HashSet<>(0), new HashSet<>(0), extendParams);
        this.calType = "4";
        this.opKey = opKey;
        this.taskIds = taskIds;
    }

    /**
     * 检查各基础数据是否有效，轻量化查询
     *
     * @param periodIdAndInfoMap         台帐期间Id与数据包的Map
     * @param insuredCompanyIdAndInfoMap 参保单位Id与数据包的Map
     * @return 根据参保单位，返回需去掉的台帐ids（便于删除对应的导出表），为空最好。
     */
    @Override
    public Set<Long> checkDataForBase(Map<Long, DynamicObject> periodIdAndInfoMap, Map<Long, DynamicObject> insuredCompanyIdAndInfoMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        // 计算任务根据任务Id查询出EL任务
        QFilter filter = new QFilter("id", "in", this.taskIds);
        DynamicObject[] taskDys = helper.loadDynamicObjectArray(filter.toArray());

        // Nothing here checks that "calTaskToFileMap" is present in extendParams.
        Map<Long, Set<Long>> calTaskToFileMap = (Map<Long, Set<Long>>) this.extendParams.get("calTaskToFileMap");
        Set<Long> allFileIdSet = new HashSet<>(16);
        // 去掉重复档案id
        for (Set<Long> idSet : calTaskToFileMap.values()) {
            // Null or empty id sets are skipped; collecting into one set means a file shared by
            // several tasks is queried only once.
            if (CollectionUtils.isNotEmpty(idSet)) {
                allFileIdSet.addAll(idSet);
            }
        }
        // The same helper is switched to the file entity, so the task load must come first.
        helper.setEntityName("hcsi_sinsurfile");
        List<Long> srcFileIds = new ArrayList<>(allFileIdSet);
        // Ids are split into chunks of 5000 only when there are more than 50000. For example,
        // 60000 ids run 12 queries of 5000, while 40000 ids run as one query.
        List<List<Long>> partition = srcFileIds.size() > 50000 ? Lists.partition(srcFileIds, 5000) : Collections.singletonList(srcFileIds);
        List<DynamicObject> files = partition.stream().flatMap(subFiles -> helper.queryOriginalCollection(
                "id,boid,welfarepayertheory.id,welfarepayer.id,welfarepayertheory.name,welfarepayer.name",
                new QFilter("id", "in", subFiles).toArray()).stream()).collect(Collectors.toList());
        Map<Long, DynamicObject> fileMap = files.stream().collect(Collectors.toMap(file -> file.getLong("id"), file -> file));
        for (DynamicObject taskDy : taskDys) {
            long taskId = taskDy.getLong("id");
            DynamicObject periodDy = taskDy.getDynamicObject("sinsurperiod");
            DynamicObject insuredCompanyDy = taskDy.getDynamicObject("welfarepayer");
            // Tasks with the same period and company share one list, created on first use.
            List<DynamicObject> taskList = periodIdAndCompanyIdTaskDyTable.get(periodDy.getLong("id"), insuredCompanyDy.getLong("id"));
            if (taskList == null) {
                taskList = new ArrayList<>(10);
                periodIdAndCompanyIdTaskDyTable.put(periodDy.getLong("id"), insuredCompanyDy.getLong("id"), taskList);
            }
            taskList.add(taskDy);
            periodIdAndInfoMap.put(periodDy.getLong("id"), taskDy.getDynamicObject("sinsurperiod"));
            insuredCompanyIdAndInfoMap.put(insuredCompanyDy.getLong("id"), taskDy.getDynamicObject("welfarepayer"));

            // 福利档案构造
            Set<Long> fileIdSet = calTaskToFileMap.getOrDefault(taskId, Collections.emptySet());
            List<DynamicObject> fileList = new ArrayList<>(fileIdSet.size());
            for (Long fileId : fileIdSet) {
                DynamicObject file = fileMap.get(fileId);
                if (file != null) {
                    fileList.add(file);
                }
            }
            taskIdAndRefHisFileMap.put(taskId, fileList);
        }
        // The table filled above is filtered last, and the set it returns is passed back to the
        // caller.
        return SocialInsuranceCalFilterHelper.filterCallingTask(this.periodIdAndCompanyIdTaskDyTable, this.apiResult);
    }
}
