/* Stand-in for the host's mobile bill view: a bill view shown on the mobile client. */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;

public class MobileBillView extends BillView implements IMobileView {

    public MobileBillView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
    }
}
