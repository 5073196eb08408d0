// Stand-in of the platform's data entity state: the paging of each entry (total rows, first row index, page size).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, int[]> entryPaging = new HashMap<>();

    private int[] paging(String entryKey) {
        return entryPaging.computeIfAbsent(entryKey, key -> new int[3]);
    }

    public int getEntryRowCount(String entryKey) {
        return paging(entryKey)[0];
    }

    public void setEntryRowCount(String entryKey, int rowCount) {
        paging(entryKey)[0] = rowCount;
    }

    public int getEntryStartRowIndex(String entryKey) {
        return paging(entryKey)[1];
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        paging(entryKey)[1] = startRowIndex;
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        paging(entryKey)[2] = pageSize;
    }
}
