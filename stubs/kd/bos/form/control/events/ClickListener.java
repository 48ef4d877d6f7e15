/* Stand-in for the host's click listener of a control: before-click (may cancel) and click. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ClickListener extends EventListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(ClickEvent evt) {
    }
}
