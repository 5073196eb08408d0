// Stand-in of the SIT base module's entity constants.
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
