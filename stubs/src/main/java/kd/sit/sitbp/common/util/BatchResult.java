// Stand-in of the SIT base module's batch result: the failed rows of a batch.
package kd.sit.sitbp.common.util;

import java.util.List;

public class BatchResult<T> {
    private final List<T> failList;

    public BatchResult(boolean success, List<T> failList) {
        this.failList = failList;
    }

    public List<T> getFailList() {
        return failList;
    }
}
