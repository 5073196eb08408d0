// Stand-in of the platform's export log: creates a running bos_exportlog row and gives its id.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Metadata;
import standin.Store;

public class ExportLogHelper {
    public static Object create(String fileName, String entityNumber, int total, String exportType) {
        DynamicObject log = new DynamicObject(Metadata.get("bos_exportlog"));
        log.set("filename", fileName);
        log.set("entitynumber", entityNumber);
        log.set("total", total);
        log.set("exporttype", exportType);
        log.set("exportstatus", "0");
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("starttime", new Date());
        Store.save(log);
        return log.getPkValue();
    }
}
