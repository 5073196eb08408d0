// Stand-in of the SIT base module's ways of splitting a multi-thread task.
package kd.sit.sitbp.common.util.async.enums;

public enum MultiThreadCase {
    BY_ACTION
}
