// Stand-in of the SIT base module's constants.
package kd.sit.sitbp.common.constants;

import kd.bos.db.DBRoute;

public interface SITBaseConstants {
    DBRoute DB_ROUTE_SIT = DBRoute.of("sit");
}
