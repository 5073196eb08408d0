// Stand-in of the SIT base module's form helper: the parameter of the operation-result form.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class SITShowFormServiceHelper {
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sit_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", new ArrayList<>(messages));
        return parameter;
    }
}
