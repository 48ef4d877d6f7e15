/* Stand-in for the host's control base that can carry tips. */
package kd.bos.form;

import kd.bos.form.control.Control;

public class TipsSupport extends Control {
}
