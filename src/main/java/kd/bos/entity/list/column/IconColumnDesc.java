/* List column of an icon field: shows the stored icon key or url of each row. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IconColumnDesc extends ColumnDesc {

    private static final long serialVersionUID = 1L;

    public IconColumnDesc(String key, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp) {
        super(key, srcFieldProp, fieldProp);
    }
}
