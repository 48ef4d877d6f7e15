/* Stand-in for the host's card entry control: entry rows shown as cards. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
