/*
 * Stand-in for the host's form plug-in base: bound to one view; the host calls initialize() and
 * then registerListener() when the view opens.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class AbstractFormPlugin {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
}
