/*
 * The detail-result service of the SDK: the calculation persons (hcsi_calperson) of given periods
 * and insurance files, with the fields the caller asks for, one map per row (one per entry row when
 * an entry field is asked for). Files are matched by the boid of the person's file version, so the
 * caller's current file ids find the persons of every version.
 */
package kd.sit.hcsi.business.cal.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.cal.errInfo.CalApiResultErrInfoEnum;
import kd.sit.hcsi.business.common.service.AbsDetailResultService;

public class SocialDetailResultService extends AbsDetailResultService {
    private static final SocialDetailResultService INSTANCE = new SocialDetailResultService();
    /** At most this many period ids and this many file ids per call. */
    private static final int MAX_IDS = 1000;

    private SocialDetailResultService() {
    }

    public static SocialDetailResultService getInstance() {
        return INSTANCE;
    }

    public ApiResult getSocInsurancePersons(Collection<Long> periodIds, Collection<Long> sinsurFileIds, String selectFields) {
        if (periodIds == null || periodIds.isEmpty() || sinsurFileIds == null || sinsurFileIds.isEmpty()
                || HRStringUtils.isEmpty(selectFields)) {
            return fail(CalApiResultErrInfoEnum.PARAMS_ERROR_OF_QUERY_PERSON);
        }
        if (periodIds.size() > MAX_IDS || sinsurFileIds.size() > MAX_IDS) {
            return fail(CalApiResultErrInfoEnum.PERIOD_ID_OR_SINSUR_FILE_ID_MORE_THAN_1000);
        }
        QFilter filter = new QFilter("sinsurperiod", "in", periodIds);
        filter.and("sinsurfilev.boid", "in", sinsurFileIds);
        DynamicObjectCollection rows = new HRBaseServiceHelper("hcsi_calperson").queryOriginalCollection(selectFields, filter.toArray());
        if (rows.isEmpty()) {
            return fail(CalApiResultErrInfoEnum.NOT_EXISTS_CAL_PERSON_DATA);
        }
        String[] fields = selectFields.split(",");
        List<Map<String, Object>> persons = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> person = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                person.put(field.trim(), row.get(field.trim()));
            }
            persons.add(person);
        }
        return ApiResult.success(persons);
    }

    private static ApiResult fail(CalApiResultErrInfoEnum errInfo) {
        ApiResult result = ApiResult.fail(errInfo.getErrInfo());
        result.setErrorCode(errInfo.getErrCode());
        return result;
    }
}
