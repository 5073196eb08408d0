// Stand-in of the SIT base module's data item of a multi-thread task: the ids of one data key and
// how many of its rows were handled.
package kd.sit.sitbp.common.api;

import java.util.List;

public class DataItem<T> {
    private final List<?> ids;
    private long handled;

    public DataItem(List<?> ids) {
        this.ids = ids;
    }

    public List<?> getIds() {
        return ids;
    }

    public void addHandled(long rows) {
        handled += rows;
    }

    public long handleNum() {
        return handled;
    }
}
