/* Stand-in for the host's container control: a control whose client value is posted back as a whole. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    private Object value;

    public void postBack(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
