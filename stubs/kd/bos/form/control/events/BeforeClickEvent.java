/* Stand-in for the host's before-click event: a listener may cancel the click. */
package kd.bos.form.control.events;

public class BeforeClickEvent extends ClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
