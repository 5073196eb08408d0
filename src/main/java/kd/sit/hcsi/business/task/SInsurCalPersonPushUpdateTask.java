/*
 * Points calculation-person records that have a push log but no new push log at the push log
 * record of their batch. execute passes the task id to updateCalPerson from
 * InsuranceCalPersonTask. updateData handles one list of person ids: it queries the matching
 * persons, maps each batch id to a push log id and updates the records in place.
 */
package kd.sit.hcsi.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class SInsurCalPersonPushUpdateTask extends AbstractTask implements InsuranceCalPersonTask {
    private static final Log logger = LogFactory.getLog(SInsurCalPersonPushUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        updateCalPerson(this.taskId);
    }

    @Override
    public void updateData(List<Long> subCalPersonIds, DynamicObject taskDy) {
        // Only persons with pushlog set, pushlognew still 0 and a status other than pushing are
        // touched, so rows already migrated are skipped on a rerun.
        QFilter filter = new QFilter("id", "in", subCalPersonIds);
        filter.and("pushlog", ">", 0);
        filter.and("pushlognew", "=", 0);
        filter.and("pushstatus", "!=", "pushing");

        DynamicObject[] calPersonDys = HRBaseServiceHelper.create("hcsi_calperson").query("id,pushlog,pushstatus,pushlognew.id,batchid", filter.toArray());
        if (calPersonDys == null) {
            calPersonDys = new DynamicObject[0];
        }

        // Persons with an empty batch id can't be matched; if none has a batch id, nothing is
        // queried or written.
        Set<String> batchIds = Arrays.stream(calPersonDys).map(calPersonDy -> calPersonDy.getString("batchid")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
        if (batchIds.isEmpty()) {
            return;
        }

        DynamicObjectCollection pushLogDys = HRBaseServiceHelper.create("hcsi_insurpushlog").queryOriginalCollection("id,batchid", new QFilter("batchid", "in", batchIds).toArray());
        // If several push logs share a batch id, the first one returned wins.
        Map<String, Long> batchIdAndPushLogIdMap = pushLogDys.stream().collect(Collectors.toMap(pushLogDy -> pushLogDy.getString("batchid"), pushLogDy -> pushLogDy.getLong("id"), (oldVal, newVal) -> oldVal));

        for (DynamicObject calPersonDy : calPersonDys) {
            Long pushLogId = batchIdAndPushLogIdMap.get(calPersonDy.getString("batchid"));
            if (pushLogId != null) {
                calPersonDy.set("pushlognew", pushLogId);
            }
        }
        // All queried persons are written back, including those whose batch had no push log and so
        // were left unchanged.
        HRBaseServiceHelper.create("hcsi_calperson").update(calPersonDys);
    }
}
