/*
 * The licence check ("许可校验") of a calculation: the persons of the current insurance files must
 * be covered by the host's licence for social insurance calculation. checkCert asks the host's
 * licence service for those persons and keeps the outcome as a result map for the page or the
 * ApiResult: messageList (the messages), showMessageType ("1" shows them as errors, "2" as tips)
 * and infotype (the level, ranked by INFOLEVELMAP).
 */
package kd.sit.hcsi.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 社保计算许可校验
 */
public class SocialCalCertService {
    private static final Log log = LogFactory.getLog(SocialCalCertService.class);

    /**
     * Rank of each infotype; a higher rank wins when results of several payer groups are merged.
     */
    public static final Map<Object, Integer> INFOLEVELMAP;

    static {
        Map<Object, Integer> levels = new HashMap<>(4);
        levels.put("success", 0);
        levels.put("info", 1);
        levels.put("warning", 2);
        levels.put("error", 3);
        INFOLEVELMAP = Collections.unmodifiableMap(levels);
    }

    private static final String APP_ID = "hcsi";

    private Map<String, Object> resultMsg = new HashMap<>(4);

    /**
     * 校验当前档案中的人员是否在许可范围内
     *
     * @param files  当前档案
     * @param entity 发起校验的实体
     * @return true 许可校验通过
     */
    public boolean checkCert(DynamicObject[] files, String entity) {
        resultMsg = new HashMap<>(4);
        Set<Long> personIds = new LinkedHashSet<>(files.length);
        for (DynamicObject file : files) {
            long personId = file.getLong("person.id");
            if (personId != 0L) {
                personIds.add(personId);
            }
        }
        LicenseCheckResult result = LicenseServiceHelper.checkPersonLicense(APP_ID, entity, personIds);
        List<String> messageList = new ArrayList<>(1);
        if (result.isSuccess()) {
            resultMsg.put("infotype", "success");
            resultMsg.put("showMessageType", "2");
            resultMsg.put("messageList", messageList);
            return true;
        }
        log.info("SocialCalCertService.checkCert: licence refused for {} persons", personIds.size());
        messageList.add(MessageFormat.format(ResManager.loadKDString("许可校验不通过：{0}", "SocialCalCertService_0",
                "sit-hcsi-business"), result.getMessage()));
        resultMsg.put("infotype", "error");
        resultMsg.put("showMessageType", "1");
        resultMsg.put("messageList", messageList);
        return false;
    }

    public Map<String, Object> getResultMsg() {
        return resultMsg;
    }
}
