/* Stand-in for the host's form view contract. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int rowIndex, int parentRowIndex);
}
