// Stand-in of the SIT base module's batch result: whether a batch was handled, and its failed rows.
package kd.sit.sitbp.common.util;

import java.util.List;

public class BatchResult<T> {
    private final boolean success;
    private final List<T> failList;

    public BatchResult(boolean success, List<T> failList) {
        this.success = success;
        this.failList = failList;
    }

    public List<T> getFailList() {
        return failList;
    }
}
