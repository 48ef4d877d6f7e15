/* Stand-in for the host's parameters of a form shown on the mobile client. */
package kd.bos.form;

public class MobileFormShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
