/* Stand-in for the host's bill view: a form view over one bill's data model. */
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }
}
