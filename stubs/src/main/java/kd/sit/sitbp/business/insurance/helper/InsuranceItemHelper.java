// Stand-in of the SIT base module's insurance-item helper: item columns read from sitbs_insuranceitem,
// in item number order.
package kd.sit.sitbp.business.insurance.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.hcsi.common.entity.cal.InsuredStandard;
import standin.Query;

public class InsuranceItemHelper {
    public static Map<Long, InsuredStandard> getInsuranceItemInfo(Optional<? extends Collection<Long>> itemIds) {
        Map<Long, InsuredStandard> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", itemIds.isPresent() ? itemIds.get() : Collections.<Long>emptySet());
        for (DynamicObject item : Query.load("sitbs_insuranceitem", new QFilter[]{filter}, "number asc,id asc")) {
            InsuredStandard standard = new InsuredStandard(item.getLong("id"), item.getString("name"), item.getLong("datatype"), "1");
            standard.setScale(item.getInt("dataprecision.scale"));
            standard.setDataSrc(item.getString("datasrc"));
            standard.setDataRound(item.getInt("dataround"));
            result.put(item.getLong("id"), standard);
        }
        return result;
    }
}
