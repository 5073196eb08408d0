// Stand-in of the SIT base module's constants.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public interface SITBaseConstants {
    DBRoute DB_ROUTE_SIT = DBRoute.of("sit");

    /** The data statuses of history versions in force: to take effect, in effect, expired. */
    static java.util.List<String> getEffectStatus() {
        return java.util.Arrays.asList("0", "1", "2");
    }
}
