// Stand-in of the platform's form view contract: what the code shows on a page (see standin.View).
package kd.bos.form;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    IPageCache getPageCache();

    void invokeOperation(String operationKey);
}
