// Stand-in of the SIT base module's constants.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public interface SITConstants {
    DBRoute SIT_ROUTE = DBRoute.of("sit");
}
