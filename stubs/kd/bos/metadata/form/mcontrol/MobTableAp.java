/* Stand-in for the host's designer mobile table: the mobile table control showing one entry. */
package kd.bos.metadata.form.mcontrol;

import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.metadata.form.ControlAp;

public class MobTableAp extends ControlAp<MobTable> {
    private String entryKey;

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    protected MobTable createRuntimeControl() {
        MobTable table = new MobTable();
        table.setEntryKey(entryKey);
        return table;
    }
}
