/*
 * Stand-in for the host's mobile table column control: optionally bound to a field of the table's
 * entry (mobTableField); its client editor is built by createEditor.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class MobTableColumn extends Control {
    private String mobTableField;

    public String getMobTableField() {
        return mobTableField;
    }

    public void setMobTableField(String mobTableField) {
        this.mobTableField = mobTableField;
    }

    protected Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("key", getKey());
        if (mobTableField != null) {
            editor.put("field", mobTableField);
        }
        return editor;
    }

    /** The client editor of this column, as the table sends it. */
    public Map<String, Object> getEditor() {
        return createEditor();
    }
}
