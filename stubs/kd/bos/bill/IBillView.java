/* Stand-in for the host's bill view marker. */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
