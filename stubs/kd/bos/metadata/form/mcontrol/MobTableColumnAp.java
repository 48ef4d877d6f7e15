/*
 * Stand-in for the host's designer mobile table column: a column of the mobile table mobTableKey,
 * optionally bound to an entry field (mobTableField). A column of another runtime class overrides
 * createRuntimeControl.
 */
package kd.bos.metadata.form.mcontrol;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.metadata.form.ControlAp;

public class MobTableColumnAp extends ControlAp<MobTableColumn> {
    private String mobTableKey;
    private String mobTableField;

    public String getMobTableKey() {
        return mobTableKey;
    }

    public void setMobTableKey(String mobTableKey) {
        this.mobTableKey = mobTableKey;
    }

    public String getMobTableField() {
        return mobTableField;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    @Override
    protected MobTableColumn createRuntimeControl() {
        return new MobTableColumn();
    }

    @Override
    public MobTableColumn buildRuntimeControl() {
        MobTableColumn column = super.buildRuntimeControl();
        column.setMobTableField(mobTableField);
        return column;
    }
}
