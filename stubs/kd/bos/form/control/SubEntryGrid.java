/* Stand-in for the host's sub-entry grid control. */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
