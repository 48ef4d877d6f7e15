/*
 * Stand-in for the host's server-side control: key, view, model and the client proxy of its view.
 * The host binds it to a view when the form opens.
 */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    protected IClientViewProxy clientViewProxy;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void bindData(BindingContext bctx) {
    }
}
