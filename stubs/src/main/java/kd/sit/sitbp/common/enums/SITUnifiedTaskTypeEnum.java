// Stand-in of the SIT base module's kinds of background task.
package kd.sit.sitbp.common.enums;

public enum SITUnifiedTaskTypeEnum {
    SIT_COMMONASYNCTASK
}
