/* Stand-in for the host's list column: the key it is shown under and how to read a row's value. */
package kd.bos.entity.list.column;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public abstract Object getValue(DynamicObject row);
}
