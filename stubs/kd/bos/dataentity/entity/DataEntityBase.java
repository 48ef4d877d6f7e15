/* Stand-in for the host's base of data entities. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
