/*
 * Stand-in for the host's bill data model: one data entity of the bill's MainEntityType with its
 * entry and sub-entry rows. Values are set through the property's setFieldValue, new data and new
 * entry rows get every field's applyDefaultValue, and each entry keeps a current (focused) row.
 */
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;

public class BillModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public BillModel(MainEntityType type) {
        this.type = type;
    }

    /** Starts a new bill: a new data entity whose header fields get their default values. */
    public DynamicObject createNewData() {
        DynamicObject entity = new DynamicObject(type);
        currentRows.clear();
        this.dataEntity = entity;
        applyDefaults(type, entity, 0);
        return entity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    private void applyDefaults(IDataEntityType owner, DynamicObject entity, int rowIndex) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof IFieldHandle) {
                ((IFieldHandle) p).applyDefaultValue(this, entity, rowIndex);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return find(type, name);
    }

    private static IDataEntityProperty find(IDataEntityType owner, String name) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityProperty found = find(((EntryProp) p).getDynamicCollectionItemPropertyType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return p;
    }

    /** The entity that holds a property: the bill, an entry row or a sub-entry row (null if the row is absent). */
    private DynamicObject owner(IDataEntityProperty p, int rowIndex, int parentRowIndex) {
        IDataEntityType owner = p.getParent();
        if (!(owner instanceof EntryType)) {
            return dataEntity;
        }
        String entryKey = owner.getName();
        if (rowIndex < 0) {
            rowIndex = getEntryCurrentRowIndex(entryKey);
        }
        return row(rows(entryKey, parentRowIndex), rowIndex);
    }

    private static DynamicObject row(DynamicObjectCollection rows, int rowIndex) {
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** Rows of an entry; for a sub-entry, those under the given (or else the current) parent row. */
    private DynamicObjectCollection rows(String entryKey, int parentRowIndex) {
        EntryProp prop = (EntryProp) property(entryKey);
        IDataEntityType parent = prop.getParent();
        if (!(parent instanceof EntryType)) {
            return (DynamicObjectCollection) dataEntity.get(prop);
        }
        String parentKey = parent.getName();
        if (parentRowIndex < 0) {
            parentRowIndex = getEntryCurrentRowIndex(parentKey);
        }
        DynamicObject parentRow = row(rows(parentKey, -1), parentRowIndex);
        return parentRow == null ? null : (DynamicObjectCollection) parentRow.get(prop);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return getValue(name, rowIndex, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        IDataEntityProperty p = property(name);
        if (p instanceof EntryProp) {
            return rows(name, -1);
        }
        DynamicObject entity = owner(p, rowIndex, parentRowIndex);
        return entity == null ? null : entity.get(p);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        // No change event is raised here, because this model holds no listeners; the platform's
        // data model notifies its plug-ins through propertyChanged after a value is set.
        IDataEntityProperty p = property(name);
        DynamicObject entity = owner(p, rowIndex, parentRowIndex);
        if (entity == null) {
            throw new IllegalArgumentException("no row " + rowIndex + " for " + name);
        }
        if (p instanceof IFieldHandle) {
            ((IFieldHandle) p).setFieldValue(this, entity, value);
        } else {
            p.setValue(entity, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return row(rows(entryKey, -1), rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer current = currentRows.get(entryKey);
        if (current != null) {
            return current;
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        return rows == null || rows.isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (rows == null) {
            throw new IllegalStateException("no parent row for entry " + entryKey);
        }
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        applyDefaults(row.getDataEntityType(), row, index);
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType refType, Object[] ids) {
        return BusinessDataReader.loadFromCache(ids, refType);
    }
}
