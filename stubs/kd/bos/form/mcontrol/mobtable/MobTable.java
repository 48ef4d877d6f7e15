/*
 * Stand-in for the host's mobile table control: shows the rows of one entry in columns. Before the
 * columns are created its listeners may change them; to pack the data it asks its listeners for a
 * packer (default MobTablePackageDataHandler) and hands it the entry key and the model.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {
    private String entryKey;
    private final List<MobTableColumn> columns = new ArrayList<>();
    private final List<IBeforeCreateMobTableColumnsListener> beforeCreateListeners = new ArrayList<>();
    private final List<IMobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addColumn(MobTableColumn column) {
        columns.add(column);
    }

    public List<MobTableColumn> getColumns() {
        return columns;
    }

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        beforeCreateListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(IMobTablePackageDataHandlerListener listener) {
        handlerListeners.add(listener);
    }

    /** Lets the listeners change the column list, then returns the client editors of the columns. */
    public List<Map<String, Object>> createColumns() {
        BeforeCreateMobTableColumnsEvent event = new BeforeCreateMobTableColumnsEvent(this, columns);
        for (IBeforeCreateMobTableColumnsListener listener : beforeCreateListeners) {
            listener.beforeCreateMobTableColumns(event);
        }
        List<Map<String, Object>> editors = new ArrayList<>();
        for (MobTableColumn column : event.getColumns()) {
            editors.add(column.getEditor());
        }
        return editors;
    }

    /** Packs the rows of this table's entry through the handler the listeners chose. */
    public MobTableHandleResult packageData() {
        MobTablePackageDataHandlerEvent event = new MobTablePackageDataHandlerEvent(this);
        for (IMobTablePackageDataHandlerListener listener : handlerListeners) {
            listener.createMobTablePackageDataHandler(event);
        }
        MobTablePackageDataHandler handler = event.getMobTablePackageDataHandler();
        if (handler == null) {
            handler = new MobTablePackageDataHandler();
        }
        return handler.handleData(new MobTablePackageDataHandlerArgs(entryKey, getModel()));
    }
}
