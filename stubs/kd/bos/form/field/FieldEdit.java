/*
 * Stand-in for the host's field editor: the server side of one field, in the header or in an entry.
 * The host sets the field key, the entry key and the entry control key when it builds the editor.
 */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class FieldEdit extends Control {
    private String fieldKey;
    private String entryKey;
    private String entryControlKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryControlKey() {
        return entryControlKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(fieldKey);
    }

    public EntryGrid getEntryGrid() {
        if (StringUtils.isBlank(entryControlKey)) {
            return null;
        }
        Control control = getView().getControl(entryControlKey);
        return control instanceof EntryGrid ? (EntryGrid) control : null;
    }

    protected Object getFieldValue(BindingContext bctx) {
        if (StringUtils.isBlank(entryKey)) {
            return getModel().getValue(fieldKey);
        }
        return getModel().getValue(fieldKey, bctx.getRowIndex());
    }

    public Object getBindingValue(BindingContext bctx) {
        return getFieldValue(bctx);
    }

    public void postBack(Object value, int rowIndex, int parentRowIndex) {
        if (StringUtils.isBlank(entryKey)) {
            getModel().setValue(fieldKey, value);
        } else if (parentRowIndex >= 0) {
            getModel().setValue(fieldKey, value, rowIndex, parentRowIndex);
        } else {
            getModel().setValue(fieldKey, value, rowIndex);
        }
    }
}
