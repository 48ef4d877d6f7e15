/* Stand-in for the host's entity-type contract: a named type with a parent and properties. */
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();

    List<IDataEntityProperty> getProperties();
}
