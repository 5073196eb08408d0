// Stand-in of the platform's list view contract: a form view that lists one entity.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
