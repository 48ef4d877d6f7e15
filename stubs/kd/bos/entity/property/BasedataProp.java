/*
 * Stand-in for the host's base-data reference field: holds a row of the entity named by
 * baseEntityId, stored as that row's id and loaded on first read.
 */
package kd.bos.entity.property;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private Object defValue;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null && baseEntityId != null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public DynamicObject loadReference(Object id) {
        return BusinessDataReader.loadSingle(id, getComplexType());
    }

    @Override
    public Object getDefValue() {
        return defValue;
    }

    @Override
    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
