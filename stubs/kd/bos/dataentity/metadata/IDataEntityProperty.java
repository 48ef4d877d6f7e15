/* Stand-in for the host's entity-property contract: a named, ordered member of its parent type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    boolean isDbIgnore();
}
