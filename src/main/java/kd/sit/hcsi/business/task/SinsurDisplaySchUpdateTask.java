/*
 * Upgrades the entries of every social insurance display scheme so that each one refers to its
 * source item through an item-class type and id. It first builds three lookup maps keyed by
 * number: insurance items, summary items by boid, and the configuration fields under scheme column
 * 1020_S. Each entry is then resolved by its field type. Unmatched insurance or summary entries
 * are dropped, and unknown configuration fields get a newly created scheme field. New fields and
 * changed schemes are saved in one transaction, and then the task is disabled; an empty scheme
 * table disables it at once.
 */
package kd.sit.hcsi.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SinsurDisplaySchUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SinsurDisplaySchUpdateTask.class);
    /**
     * Scheme column id given to every scheme field created below for an unknown configuration
     * field.
     */
    private static final Long SINSUR_DISPLAY_SCHEME_CFG_ID = 1827632453704002560L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        HRBaseServiceHelper displaySchemeHelper = HRBaseServiceHelper.create("hcsi_displayscheme");
        // 检查是否需要升级
        DynamicObject[] displaySchemeDys = displaySchemeHelper.loadDynamicObjectArray(new QFilter[0]);
        if (displaySchemeDys == null || displaySchemeDys.length == 0) {
            UpgradeTaskHelper.disableTask(this.taskId);
            return;
        }

        // 读取社保福利档案id信息
        DynamicObjectCollection insurItemDyArr = HRBaseServiceHelper.create("sitbs_insuranceitem").queryOriginalCollection("id,number", new QFilter[0]);
        insurItemDyArr = insurItemDyArr == null ? new DynamicObjectCollection() : insurItemDyArr;
        // A null query result is treated as empty, and when numbers repeat the first id is kept.
        Map<String, Long> insurItemMap = insurItemDyArr.stream().collect(Collectors.toMap(insurItemDy -> insurItemDy.getString("number"), insurItemDy -> insurItemDy.getLong("id"), (oldVal, newVal) -> oldVal));

        // 读取汇总项id信息
        HRBaseServiceHelper sumItemHelper = HRBaseServiceHelper.create("sitbs_sumitem");
        DynamicObjectCollection sumItemDyArr = sumItemHelper.queryOriginalCollection("boid,number", new QFilter[0]);
        sumItemDyArr = sumItemDyArr == null ? new DynamicObjectCollection() : sumItemDyArr;
        // Summary items are keyed to boid rather than id, so entries of type 4 store the summary
        // item's boid as their item class.
        Map<String, Long> sumItemMap = sumItemDyArr.stream().collect(Collectors.toMap(sumItemDy -> sumItemDy.getString("number"), sumItemDy -> sumItemDy.getLong("boid"), (oldVal, newVal) -> oldVal));

        // 读取配置字段的固定配置
        HRBaseServiceHelper schemeColHelper = HRBaseServiceHelper.create("sitbs_schemecol");
        QFilter numberFilter = new QFilter("number", "=", "1020_S");
        DynamicObject schemeColDyObj = schemeColHelper.queryOriginalOne("id", numberFilter);
        HRBaseServiceHelper schemeFieldHelper = HRBaseServiceHelper.create("sitbs_schemefield");
        // The map built from this query holds the fields already under the 1020_S column; a field
        // missing from it gets a new row below, once, and is then added to the map.
        QFilter filter = new QFilter("schemecol", "=", schemeColDyObj.getLong("id"));
        DynamicObject[] cfgFieldDyObjs = schemeFieldHelper.query("id,number", filter.toArray());
        cfgFieldDyObjs = cfgFieldDyObjs == null ? new DynamicObject[0] : cfgFieldDyObjs;
        Map<String, Long> cfgFieldMap = Arrays.stream(cfgFieldDyObjs).collect(Collectors.toMap(cfgFieldDy -> cfgFieldDy.getString("number"), cfgFieldDy -> cfgFieldDy.getLong("id"), (oldVal, newVal) -> oldVal));
        List<DynamicObject> schemeFieldDyObjs = new ArrayList<>(10);

        // 遍历方案将数据项id信息加入配置项中
        for (DynamicObject displaySchemeDy : displaySchemeDys) {
            DynamicObjectCollection entryEntity = displaySchemeDy.getDynamicObjectCollection("entryentity");

            Iterator<DynamicObject> iterator = entryEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                // 数据已经升级到最新兼容的版本、不在重复升级
                if (HRStringUtils.isNotEmpty(entry.getString("itemclasstype")) && entry.getLong("itemclass.id") > 0L) {
                    continue;
                }

                // 字段类型：3、社保福利项目  4、汇总项
                String fieldType = entry.getString("fieldtype");
                String field = entry.getString("field");
                Long itemClassId = null;

                if ("3".equals(fieldType)) {
                    itemClassId = insurItemMap.get(field);
                    if (itemClassId == null) {
                        // An insurance entry whose field number matches no insurance item is
                        // deleted from the scheme; removing through the iterator keeps the loop
                        // over the collection valid.
                        iterator.remove();
                        continue;
                    }

                    entry.set("itemclasstype", "sitbs_insuranceitem");
                } else if ("4".equals(fieldType)) {
                    itemClassId = sumItemMap.get(field);
                    if (itemClassId == null) {
                        iterator.remove();
                        continue;
                    }

                    entry.set("itemclasstype", "sitbs_sumitem");
                } else {
                    // 非社保福利档案及汇总项对应的字段、设置从固定配置中查找
                    if (HRStringUtils.isNotEmpty(field)) {
                        itemClassId = cfgFieldMap.get(field);
                        if (itemClassId == null) {
                            // A fresh global id lets the entry reference the new field before the
                            // field itself is saved.
                            itemClassId = DB.genGlobalLongId();
                            DynamicObject cfgFieldDy = schemeFieldHelper.generateEmptyDynamicObject();
                            cfgFieldDy.set("id", itemClassId);
                            cfgFieldDy.set("number", field);
                            // The created field is flagged isdelete true and filed under the
                            // column held in SINSUR_DISPLAY_SCHEME_CFG_ID.
                            cfgFieldDy.set("isdelete", Boolean.TRUE);
                            cfgFieldDy.set("schemecol", SINSUR_DISPLAY_SCHEME_CFG_ID);

                            schemeFieldDyObjs.add(cfgFieldDy);
                            // Later entries with the same field number reuse the field made here.
                            cfgFieldMap.put(field, itemClassId);
                        }

                        entry.set("itemclasstype", "sitbs_schemefield");
                    }
                }

                // Only a resolved id is written, so the empty-field case above leaves itemclass
                // untouched.
                if (itemClassId != null) {
                    entry.set("itemclass", itemClassId);
                }
            }
        }

        // 保存数据
        try (TXHandle txHandle = TX.required()) {
            try {
                SaveServiceHelper.save(schemeFieldDyObjs.toArray(new DynamicObject[0]));
                SaveServiceHelper.update(displaySchemeDys);
            } catch (Exception ex) {
                logger.error("SinsurDisplaySchUpdateTask.execute: ", ex);
                txHandle.markRollback();
                throw ex;
            }
        }

        // 禁用升级任务
        UpgradeTaskHelper.disableTask(this.taskId);
    }
}
