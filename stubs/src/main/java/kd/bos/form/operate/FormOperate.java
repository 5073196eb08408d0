// Stand-in of the platform's FormOperate: an operation of a form, its key and option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
