/*
 * Stand-in for the host's form view: one page with its model, page cache, client proxy and
 * controls (by key). It records what the server asked of the page (shown forms, notifications,
 * visible/enable states, control metadata, view refreshes) so the host can read it back. Open views
 * are kept in a page registry by page id, which answers getParentView and getViewNoPlugin.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();
    private final String pageId;
    private final FormShowParameter formShowParameter;
    private final IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Object> plugins = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> updatedViews = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.pageId = formShowParameter.getPageId();
        this.model = model;
        PAGES.put(pageId, this);
    }

    /** The open view of a page, or null. */
    public static IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Closes the page: it leaves the page registry. */
    public void close() {
        PAGES.remove(pageId);
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
        control.setView(this);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type.isInstance(clientViewProxy)) {
            return (T) clientViewProxy;
        }
        return null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new String[]{"tip", message});
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        // The delay argument is ignored in this stub, and the tip is only recorded; the host's
        // view uses the delay to decide how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new String[]{"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[]{"success", message});
    }

    /** Texts of every notification shown, in order. */
    public List<String> getNotifications() {
        List<String> texts = new ArrayList<>();
        notifications.forEach(n -> texts.add(n[1]));
        return texts;
    }

    /** Texts of the notifications of one kind: "tip", "error" or "success". */
    public List<String> getNotifications(String kind) {
        List<String> texts = new ArrayList<>();
        notifications.stream().filter(n -> n[0].equals(kind)).forEach(n -> texts.add(n[1]));
        return texts;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** Last visibility set for a control key, or null. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    /** Last enable state set for a control key, or null. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "#" + rowIndex);
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
        updatedViews.add(key + "#" + rowIndex + "#" + parentRowIndex);
    }

    /** Refreshes asked for: "" for the whole view, else "key", "key#row" or "key#row#parentRow". */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }
}
