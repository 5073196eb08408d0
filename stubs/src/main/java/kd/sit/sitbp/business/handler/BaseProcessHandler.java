// Stand-in of the SIT base module's progress handler: shows the progress form on the view and, on
// close, keeps the data handed back in the form's "closeData" parameter.
package kd.sit.sitbp.business.handler;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.ProcessHandler;

public class BaseProcessHandler implements ProcessHandler {
    private FormShowParameter form;

    @Override
    public void open(IFormView view, String title, Map<String, Object> params) {
        form = new FormShowParameter();
        form.setFormId("sitbp_progress");
        form.setCaption(title);
        params.forEach(form::setCustomParam);
        view.showForm(form);
    }

    @Override
    public void close(Map<String, Object> data) {
        form.setCustomParam("closeData", data);
    }
}
