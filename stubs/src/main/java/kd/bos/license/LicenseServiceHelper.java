// Stand-in of the host's licence service. No licence can be had here, so every check is refused.
package kd.bos.license;

import java.util.Collection;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPersonLicense(String appId, String entity, Collection<Long> personIds) {
        return new LicenseCheckResult(false, "no licence of application " + appId + " for " + personIds.size() + " persons");
    }
}
