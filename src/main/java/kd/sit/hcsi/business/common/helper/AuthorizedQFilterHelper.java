/*
 * Builds permission filters for queries: it turns a list of data-rule filters into one filter, and
 * builds the filter of welfare payers the current user may see for a form and operation.
 * getAuthorizedQFilter maps a null list to an always-false filter, an empty list to an always-true
 * one, and otherwise ANDs every rule together. welfarePayerDataAuthFilter first resolves a
 * permission item through getPermissionOfDataEntityOperate, then narrows audited, enabled records
 * by permitted orgs and payer ids.
 */
package kd.sit.hcsi.business.common.helper;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.hcsi.business.cal.SocialInsuranceCalHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.util.SITStringUtils;

/**
 * 返回默认的权限过滤条件
 */
public class AuthorizedQFilterHelper {
    /**
     * Log entries are written under SocialInsuranceCalHelper's logger name, not this class's.
     */
    private static final Log log = LogFactory.getLog(SocialInsuranceCalHelper.class);

    /**
     * 返回默认的权限过滤条件
     */
    public static QFilter getAuthorizedDataRuleQFilter(String entityNumber, String opKey) {
        // The first argument is a fixed literal that welfarePayerDataAuthFilter also passes.
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("2AXKDRPJUQ77", entityNumber, opKey);
        return getAuthorizedQFilter(authorizedDataRuleQFilters);
    }

    /**
     * 返回默认的权限过滤条件
     */
    public static QFilter getAuthorizedQFilter(List<QFilter> authorizedDataRuleQFilters) {
        if (authorizedDataRuleQFilters == null) {
            // 无权限，返回一个恒假
            return new QFilter("1", "!=", 1);
        }
        if (authorizedDataRuleQFilters.size() == 0) {
            // 如果没有配置数据规则的情况，返回一个恒真
            return new QFilter("1", "=", 1);
        }
        //多个规则合并
        QFilter resultQFilter = authorizedDataRuleQFilters.get(0);
        if (authorizedDataRuleQFilters.size() > 1) {
            // Modifies the caller's list: the first filter is taken out and each remaining one is
            // ANDed onto it, so [a, b, c] leaves the list as [b, c] and returns a and b and c. The
            // list passed in must therefore be mutable.
            authorizedDataRuleQFilters.remove(0);
            authorizedDataRuleQFilters.forEach(resultQFilter::and);
        }
        return resultQFilter;
    }

    /**
     * 获取福利发放方单据数据权限过滤
     */
    public static QFilter welfarePayerDataAuthFilter(String billFormId, String opKey) {
        String permissionOfDataEntityOperate = getPermissionOfDataEntityOperate(billFormId, opKey);

        // Only rows with status C that are enabled are ever returned, whatever permissions allow.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");

        Optional<List<Long>> permOrgsOpt = SITPermissionServiceHelper.getPermOrgsOpt("31",
                "2AXKDRPJUQ77", billFormId, permissionOfDataEntityOperate);
        // An empty Optional adds no org condition, so all orgs pass this step.
        permOrgsOpt.ifPresent(permOrgIds -> qFilter.and("org", "in", permOrgIds));

        // 获得有权限的福利缴纳单位
        Set<Long> welfarePayerIds =
                SITPermissionServiceHelper.getWelfarePayerSetByPermItem(RequestContext.get().getCurrUserId(),
                        "2AXKDRPJUQ77", billFormId, permissionOfDataEntityOperate);
        // A null set adds no payer-id condition, while an empty set keeps the in-condition with no
        // ids.
        if (welfarePayerIds != null) {
            qFilter.and("id", "in", welfarePayerIds);
        }

        return qFilter;
    }

    /**
     * Resolves the permission item for a form and operation, falling back to a fixed item when
     * opKey is empty, the lookup returns null, or it throws.
     */
    private static String getPermissionOfDataEntityOperate(String billFormId, String opKey) {
        String permissionOfDataEntityOperate = null;
        if (SITStringUtils.isNotEmpty(opKey)) {
            try {
                permissionOfDataEntityOperate = SITPermissionServiceHelper.getPermissionOfDataEntityOperate(billFormId, opKey);
            } catch (Exception ex) {
                log.error("SocialInsuranceCalHelper.welfarePayerDataAuthFilter: ", ex);
            }
        }
        if (permissionOfDataEntityOperate == null) {
            permissionOfDataEntityOperate = "47150e89000000ac";
        }
        return permissionOfDataEntityOperate;
    }

}
