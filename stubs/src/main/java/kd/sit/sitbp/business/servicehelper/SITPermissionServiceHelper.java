// Stand-in of the SIT base module's permission service: the current user holds every permission and
// every org, and data rules add no restriction.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class SITPermissionServiceHelper {
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>(0);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        return new ArrayList<>(0);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>(0));
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(true, new ArrayList<>(0));
    }

    /** Empty when the user holds the permission in every org. */
    public static Optional<List<Long>> getPermOrgsOpt(String orgViewType, String appId, String entityNumber, String permItemId) {
        return Optional.empty();
    }

    /** Every welfare payer in the store. */
    public static Set<Long> getWelfarePayerSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        return Store.loadAll("sitbs_welfarepayer").stream().map(payer -> (Long) payer.getPkValue()).collect(Collectors.toSet());
    }

    /** No permission items are kept here, so none is found for an operation. */
    public static String getPermissionOfDataEntityOperate(String entityNumber, String opKey) {
        return null;
    }

    public static QFilter getDataRuleForBdProp(Long userId, String appId, String entityNumber, String fieldKey, String permItemId) {
        return null;
    }

    /** The base data an org may use: the rows it created. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    /** Every employee group of the store. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return Store.loadAll("sitbs_empgroup").stream().map(group -> (Long) group.getPkValue()).collect(Collectors.toList());
    }
}
