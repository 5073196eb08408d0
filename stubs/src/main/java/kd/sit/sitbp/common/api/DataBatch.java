// Stand-in of the SIT base module's data batch contract: rows of one data key from a start index.
package kd.sit.sitbp.common.api;

import java.util.List;

public interface DataBatch<T> {
    String getDataKey();

    int getStartIndex();

    List<T> getDataList();
}
