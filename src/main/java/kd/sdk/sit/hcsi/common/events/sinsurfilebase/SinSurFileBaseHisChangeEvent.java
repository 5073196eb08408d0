/*
 * Lets an extension compare the old and new version of a base file and report whether it changed.
 */
package kd.sdk.sit.hcsi.common.events.sinsurfilebase;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 社保基数档案是否变更事件：插件比较新旧版本并写回是否变更
 */
public class SinSurFileBaseHisChangeEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObject oldVersion;
    private final DynamicObject newVersion;
    /**
     * The only mutable field. It starts with the value the caller passed, and the caller reads the
     * decision back with isChange, so an extension that does nothing keeps the caller's default.
     */
    private boolean change;

    public SinSurFileBaseHisChangeEvent(DynamicObject oldVersion, DynamicObject newVersion, boolean change) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.change = change;
    }

    public DynamicObject getOldVersion() {
        return oldVersion;
    }

    public DynamicObject getNewVersion() {
        return newVersion;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
    }
}
