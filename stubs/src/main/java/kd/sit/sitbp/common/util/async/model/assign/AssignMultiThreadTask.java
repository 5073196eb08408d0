// Stand-in of the SIT base module's multi-thread task over assigned data: the ids of each data key
// are added, then execute() runs, in the caller's thread, the progress dialog, the preparation, each
// key's batches (query then handle) and the closing step, with status 0 when every step succeeded.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;

public abstract class AssignMultiThreadTask<T> {
    private static final int BATCH_SIZE = 500;
    protected ProcessHandler processHandler;
    protected final Map<String, DataItem<T>> dataItemMap = new LinkedHashMap<>();
    protected final FinalResult<T> finalResult = new FinalResult<>();
    public void setHandleCase(MultiThreadCase handleCase) {
    }

    public void addData(String key, List<?> ids) {
        dataItemMap.put(key, new DataItem<>(ids));
    }

    public int getTotalSize() {
        return dataItemMap.values().stream().mapToInt(item -> item.getIds().size()).sum();
    }

    public BaseResult<T> execute() {
        processHandler = openProcessHandler();
        int status = 0;
        try {
            BaseResult<?> prepared = beforePrepareDataBatch();
            status = prepared.isSuccess() ? 0 : 1;
            for (Map.Entry<String, DataItem<T>> item : dataItemMap.entrySet()) {
                List<?> ids = item.getValue().getIds();
                for (int start = 0; status == 0 && start < ids.size(); start += BATCH_SIZE) {
                    AssignDataBatch<T> batch = new AssignDataBatch<>(item.getKey(), start / BATCH_SIZE, start);
                    batch.setDataList(queryData(item.getKey(), ids.subList(start, Math.min(ids.size(), start + BATCH_SIZE))));
                    BatchResult<T> result = handleData(batch);
                    List<T> rows = new ArrayList<>(batch.getDataList());
                    rows.removeAll(result.getFailList());
                    finalResult.successResult.addAll(rows);
                    finalResult.failResultOriginal.addAll(result.getFailList());
                    item.getValue().addHandled(batch.getDataList().size());
                }
            }
        } catch (RuntimeException e) {
            appendLog(String.valueOf(e));
            status = 1;
        }
        return afterHandleDataBatch(status);
    }

    protected ProcessHandler openProcessHandler() {
        return null;
    }

    protected BaseResult<?> beforePrepareDataBatch() {
        return BaseResult.success(null);
    }

    protected abstract List<T> queryData(String key, List<?> ids);

    protected abstract BatchResult<T> handleData(DataBatch<T> dataBatch);

    protected BaseResult<T> afterHandleDataBatch(int status) {
        return BaseResult.success(null);
    }

    protected void appendLog(String msg) {
    }

    /** The rows handled and the rows that failed, over every batch. */
    public static class FinalResult<T> {
        private final List<T> successResult = new ArrayList<>();
        private final List<T> failResultOriginal = new ArrayList<>();

        public List<T> getSuccessResult() {
            return successResult;
        }

        public List<T> getFailResultOriginal() {
            return failResultOriginal;
        }
    }
}
