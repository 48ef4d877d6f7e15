/*
 * Stand-in for the host's runtime entity type: an ordered list of properties with an optional
 * primary key, a table alias and a database route. Adding a property makes this type its parent.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private boolean dbIgnore;
    private String dbRouteKey;
    private IDataEntityType parent;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return byName.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            DynamicProperty p = (DynamicProperty) property;
            p.setOrdinal(properties.size());
            p.setParent(this);
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (itemType != null && itemType.getParent() == null) {
                itemType.setParent(this);
            }
        }
        if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isPrimaryKey()) {
            primaryKey = (ISimpleProperty) property;
        }
        properties.add(property);
        byName.put(property.getName(), property);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
    }
}
