/* Stand-in for the host's field list column: reads the field's value from a row. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ColumnDesc extends AbstractColumnDesc {
    private static final long serialVersionUID = 1L;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;
    private String mask;
    private String displayFormatString;

    public ColumnDesc(String key, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp) {
        super(key);
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    @Override
    public Object getValue(DynamicObject row) {
        IDataEntityProperty p = fieldProp != null ? fieldProp : srcFieldProp;
        return row.get(p.getName());
    }
}
