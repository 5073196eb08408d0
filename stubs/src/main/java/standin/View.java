// The stand-in's one view: a form or list view given by the caller, keeping what the code showed
// on it (forms, notifications), its page cache and its data model, for the caller to read; found by page id.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;

public class View implements IListView, IPageCache, IDataModel {
    private static final Map<String, View> VIEWS = new ConcurrentHashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final String billFormId;
    private final FormShowParameter formShowParameter;
    private final Map<String, String> pageCache = new HashMap<>();
    private DynamicObject dataEntity;
    /** Forms shown, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Notifications shown, each as "error: text", "tip: text" or "success: text". */
    public final List<String> notifications = new ArrayList<>();

    /** A view of the given list entity (or form), opened with the given parameter. */
    public View(String billFormId, FormShowParameter formShowParameter) {
        this.billFormId = billFormId;
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        VIEWS.put(pageId, this);
    }

    public static View of(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /** Operations invoked on the view, in order. */
    public final List<String> invokedOperations = new ArrayList<>();

    @Override
    public void invokeOperation(String operationKey) {
        invokedOperations.add(operationKey);
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    @Override
    public void remove(String key) {
        pageCache.remove(key);
    }

    /** The page's data: a new object of the form's entity type, made when first asked for. */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        if (dataEntity == null) {
            dataEntity = new DynamicObject(Metadata.get(billFormId));
        }
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity(true).getDynamicObjectCollection(entryKey);
    }
}
