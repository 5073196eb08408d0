/*
 * Collects the outcome of processing file requests: failures build up in a list that always
 * exists, while successes are added in batches.
 */
package kd.sit.hcsi.business.file.attach;

import java.util.ArrayList;
import java.util.List;

/**
 * 档案参保数据的处理结果：成功与失败的数据
 */
public class SinSurFileBaseResult {
    /**
     * Created eagerly and final, so getFailSinSurFileBases never returns null and callers can test
     * isEmpty directly.
     */
    private final List<FailSinSurFileBase> failSinSurFileBases = new ArrayList<>(10);
    /**
     * 未添加成功数据时为null
     */
    private List<SinSurFileBase> successSinSurFileBases;

    public List<FailSinSurFileBase> getFailSinSurFileBases() {
        return failSinSurFileBases;
    }

    public void addFailSinSurFileBase(FailSinSurFileBase failSinSurFileBase) {
        failSinSurFileBases.add(failSinSurFileBase);
    }

    public void addFailSinSurFileBases(List<FailSinSurFileBase> failSinSurFileBases) {
        this.failSinSurFileBases.addAll(failSinSurFileBases);
    }

    public List<SinSurFileBase> getSuccessSinSurFileBases() {
        return successSinSurFileBases;
    }

    public void addSuccessSinSurFileBasess(List<SinSurFileBase> successSinSurFileBases) {
        // A null batch is ignored and leaves the success list as it was, possibly still null.
        if (successSinSurFileBases == null) {
            return;
        }
        if (this.successSinSurFileBases == null) {
            // Allocated on the first non-null batch, even an empty one; after that the getter
            // returns a list instead of null.
            this.successSinSurFileBases = new ArrayList<>(successSinSurFileBases.size());
        }
        this.successSinSurFileBases.addAll(successSinSurFileBases);
    }
}
