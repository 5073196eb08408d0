// Stand-in of the SIT base module's progress handler contract: opens a progress dialog on a view and
// closes it with the data handed back.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.bos.form.IFormView;

public interface ProcessHandler {
    void open(IFormView view, String title, Map<String, Object> params);

    void close(Map<String, Object> data);
}
