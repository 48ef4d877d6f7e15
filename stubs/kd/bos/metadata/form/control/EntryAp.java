/* Stand-in for the host's designer entry grid: the grid control showing one entry. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    protected EntryGrid createRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setEntryKey(entryKey);
        return grid;
    }
}
