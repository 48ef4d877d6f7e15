/* Stand-in for the host's list view: a view listing the rows of a bill form. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
