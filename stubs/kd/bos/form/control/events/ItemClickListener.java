/* Stand-in for the host's item-click listener marker of controls with clickable items. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
}
