/* Stand-in for the host's entry grid control: shows the rows of one entry. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
