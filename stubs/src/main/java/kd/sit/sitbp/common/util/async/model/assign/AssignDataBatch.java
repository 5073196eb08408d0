// Stand-in of the SIT base module's assigned batch: the rows of one data key, and the index of its first
// row within the key (the batch index is not kept).
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;

public class AssignDataBatch<T> implements DataBatch<T> {
    private final String dataKey;
    private final int startIndex;
    private List<T> dataList;

    public AssignDataBatch(String dataKey, int index, int startIndex) {
        this.dataKey = dataKey;
        this.startIndex = startIndex;
    }

    @Override
    public String getDataKey() {
        return dataKey;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }
}
