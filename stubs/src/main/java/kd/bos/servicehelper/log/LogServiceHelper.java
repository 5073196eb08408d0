// Stand-in of the platform's operation log service: each entry is stored as a bos_applog row of the
// current user.
package kd.bos.servicehelper.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import standin.Metadata;
import standin.Store;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject(Metadata.get("bos_applog"));
        row.set("bizappid", info.getBizAppID());
        row.set("bizobjid", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("user", RequestContext.get().getCurrUserId());
        row.set("optime", new Date());
        Store.save(row);
    }
}
