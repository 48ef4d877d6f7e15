/* Stand-in for the host's event raised before a mobile table creates its columns; the column list may be changed. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<MobTableColumn> columns;

    public BeforeCreateMobTableColumnsEvent(Object source, List<MobTableColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<MobTableColumn> getColumns() {
        return columns;
    }
}
