/*
 * Reads the ids of the welfare types whose "paymultiarea" flag is set, that is, the types paid
 * once per calculation result in the same area.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保标准配置工具类
 */
public class StandardCfgHelper {
    /**
     * 查询“单位-个人按同地区多计算结果缴付”的福利待遇类别
     */
    public static Set<Long> filterInsurTypeIdsInMultipleArea() {
        QFilter filter = new QFilter("paymultiarea", "=", Boolean.TRUE);
        // Only the id column is queried, and the Set drops duplicate ids; the result is empty when
        // no type has the flag.
        return Arrays.stream(HRBaseServiceHelper.create("sitbs_welfaretype").query("id", filter.toArray()))
                .map(welfareType -> welfareType.getLong("id")).collect(Collectors.toSet());
    }
}
