/* Stand-in for the host's mobile form view marker. */
package kd.bos.form;

public interface IMobileView extends IFormView {
}
