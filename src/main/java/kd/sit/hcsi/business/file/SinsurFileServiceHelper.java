/*
 * Sets the operation option that tells the file operations whether to skip their special-operation
 * check.
 */
package kd.sit.hcsi.business.file;

import kd.bos.dataentity.OperateOption;

/**
 * 社保档案服务
 */
public class SinsurFileServiceHelper {
    /**
     * 操作参数：是否忽略档案的特殊操作校验
     */
    public static final String IGNORE_SPECIAL_OP_CHECK = "ignoreSpecialOpCheck";

    /**
     * 设置操作是否忽略档案的特殊操作校验
     */
    public static void ignoreSpecialOpCheck(OperateOption operateOption, boolean ignore) {
        // The flag is stored as the text "true" or "false".
        operateOption.setVariableValue(IGNORE_SPECIAL_OP_CHECK, String.valueOf(ignore));
    }
}
