/*
 * Rebuilds the multi-select insurance item field of every declaration record from the insurance
 * items that its insured persons reference. It first reads every record id, then runs one query
 * per record to collect the distinct item ids. It then loads all records, replaces each record's
 * item collection and saves them in a single new transaction. The task is disabled after a
 * successful save, or when no records load. On failure it rolls back, rethrows and stays enabled
 * so it can run again.
 */
package kd.sit.hcsi.business.task;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.sit.sitbp.common.constants.SITBaseConstants;

public class DclRecordInsuranceItemUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DclRecordInsuranceItemUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 查询申报任务明细关联的投保人员信息记录的社保福利档案的id
        Map<Long, Set<Long>> dclRecordIdAndRefItemIdsMap = new HashMap<>(16);
        // 初始化任务
        String selectSql = "SELECT FID FROM T_HCSI_DCLRECORD";
        // Every record id is seeded with an empty set, so records whose persons reference no item
        // still get their collection cleared below.
        try (DataSet dataSet = HRDBUtil.queryDataSet("DclRecordInsuranceItemUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long dclRecordId = row.getLong("FID");
                if (dclRecordId != null && dclRecordId > 0L) {
                    dclRecordIdAndRefItemIdsMap.computeIfAbsent(dclRecordId, key -> new HashSet<>(16));
                }
            }
        }
        // 查询申报任务明细关联的投保人员信息记录
        for (Long dclRecordId : dclRecordIdAndRefItemIdsMap.keySet()) {
            // 读取每个申报任务下面的投保人员信息记录关联引用的社保福利档案
            selectSql = "SELECT DISTINCT T1.FINSURANCEITEMID ITEMID FROM T_HCSI_DCLPERSONIENT T1 INNER JOIN T_HCSI_DCLPERSON T2 ON T1.FID = T2.FID AND T2.FDCLRECORDID = ?;";
            // Entry rows (T1) are joined by FID to the person rows (T2) of this record, and
            // DISTINCT keeps each item once; the set would also absorb any repeats.
            try (DataSet dataSet = HRDBUtil.queryDataSet("DclRecordInsuranceItemUpdateTask", SITBaseConstants.DB_ROUTE_SIT, selectSql, new Object[]{dclRecordId})) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long itemId = row.getLong("ITEMID");
                    if (itemId != null && itemId > 0L) {
                        // The key always exists here because the loop walks the map's own keys, so
                        // this only adds to the set and never changes the key set during
                        // iteration.
                        dclRecordIdAndRefItemIdsMap.computeIfAbsent(dclRecordId, key -> new HashSet<>(16)).add(itemId);
                    }
                }
            }
        }

        // 没有任务数据不需要升级
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_dclrecord");
                DynamicObject[] dclRecordDys = helper.loadDynamicObjectArray(dclRecordIdAndRefItemIdsMap.keySet().toArray(new Long[0]));
                // With no record rows the id array is empty and nothing loads, so the task is
                // disabled without saving anything.
                if (dclRecordDys == null || dclRecordDys.length == 0) {
                    logger.error("DclRecordInsuranceItemUpdateTask.execute error, taskDys is empty.");
                    UpgradeTaskHelper.disableTask(this.taskId);
                    return;
                }

                // 把查询的信息设置到task字段上
                for (DynamicObject dclRecordDy : dclRecordDys) {
                    Set<Long> itemIds = dclRecordIdAndRefItemIdsMap.get(dclRecordDy.getLong("id"));
                    if (itemIds != null) {
                        itemIds.remove(null);
                    }

                    // 增加引用数据项的配置信息
                    DynamicObjectCollection mulInsuranceItemDy = dclRecordDy.getDynamicObjectCollection("mulinsuranceitem");
                    // Clearing first makes a rerun replace the item rows rather than append
                    // duplicates; a record with items {101, 102} ends with exactly two rows.
                    mulInsuranceItemDy.clear();
                    if (itemIds == null || itemIds.size() == 0) {
                        continue;
                    }
                    // Each item id becomes one multi-select row through its fbasedataid_id
                    // reference.
                    itemIds.forEach(itemId -> mulInsuranceItemDy.addNew().set("fbasedataid_id", itemId));
                }

                helper.save(dclRecordDys);
            } catch (Exception e) {
                logger.error("DclRecordInsuranceItemUpdateTask.execute taskAndRefItemIdsMap are {}: ", JSONObject.toJSONString(dclRecordIdAndRefItemIdsMap));
                logger.error("DclRecordInsuranceItemUpdateTask.execute error, info: ", e);
                // Rethrowing after markRollback skips the disable call at the end, so a failed run
                // leaves the task active.
                txHandle.markRollback();
                throw e;
            }
            logger.error("SinsurTaskInsuranceItemUpdateTask.execute error, upgrade successfully.");
        }
        // 禁用升级任务
        UpgradeTaskHelper.disableTask(taskId);
    }
}
