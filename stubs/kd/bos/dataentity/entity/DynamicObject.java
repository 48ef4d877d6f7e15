/*
 * Stand-in for the host's dynamic data entity: values kept per property of its DynamicObjectType.
 * A reference property "x" also answers "x_id" with the referenced id; a multi-language property
 * turns a String or any ILocaleString into an OrmLocaleValue; a collection property gives its live
 * rows. Names the type does not know are kept as plain values.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        if (type != null && type.getPrimaryKey() != null) {
            return values.get(type.getPrimaryKey().getName());
        }
        return values.get("id");
    }

    private IDataEntityProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private DynamicComplexProperty referenceOfId(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = property(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        IDataEntityProperty p = property(name);
        if (p != null) {
            return get(p);
        }
        DynamicComplexProperty ref = referenceOfId(name);
        if (ref != null) {
            return refId(ref);
        }
        return values.get(name);
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public Object get(IDataEntityProperty p) {
        String name = p.getName();
        if (p instanceof DynamicCollectionProperty) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(
                    ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
        }
        Object value = values.get(name);
        if (p instanceof DynamicComplexProperty && value == null) {
            Object id = values.get(name + "_id");
            if (id != null) {
                value = ((DynamicComplexProperty) p).loadReference(id);
                values.put(name, value);
            }
        }
        return value;
    }

    private Object refId(DynamicComplexProperty ref) {
        Object value = values.get(ref.getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return values.get(ref.getName() + "_id");
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = property(name);
        if (p != null) {
            set(p, value);
            return;
        }
        DynamicComplexProperty ref = referenceOfId(name);
        if (ref != null) {
            values.put(name, value);
            values.remove(ref.getName());
            return;
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty p, Object value) {
        String name = p.getName();
        if (p instanceof DynamicComplexProperty) {
            if (value == null) {
                values.remove(name);
                values.remove(name + "_id");
            } else if (value instanceof DynamicObject) {
                values.put(name, value);
                values.put(name + "_id", ((DynamicObject) value).getPkValue());
            } else if (value instanceof Number || value instanceof String) {
                values.put(name + "_id", value);
                values.remove(name);
            } else {
                values.put(name, value);
            }
            return;
        }
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalizable()) {
            if (value instanceof String) {
                value = new OrmLocaleValue((String) value);
            } else if (value instanceof ILocaleString) {
                value = new OrmLocaleValue((ILocaleString) value);
            }
        }
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return property(name) != null || values.containsKey(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || Boolean.parseBoolean(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null) {
            return new OrmLocaleValue();
        }
        if (v instanceof String) {
            return new OrmLocaleValue((String) v);
        }
        return (ILocaleString) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return (type == null ? "DynamicObject" : type.getName()) + values;
    }
}
