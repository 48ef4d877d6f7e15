/*
 * Stand-in for the host's multi-select base-data field: a collection of rows, each holding the
 * referenced row under "fbasedataid" and its id under "fbasedataid_id".
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;
    private Object defValue;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
    }

    @Override
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
        Object oldValue = rows.clone();
        rows.clear();
        if (value instanceof Object[]) {
            Map<Object, DynamicObject> refs = model.loadReferenceDataBatch(getRefBaseProp().getComplexType(), (Object[]) value);
            for (Map.Entry<Object, DynamicObject> ref : refs.entrySet()) {
                DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
                row.set("fbasedataid", ref.getValue());
                row.set("fbasedataid_id", ref.getKey());
                rows.add(row);
            }
        }
        onPropertyChanged((DynamicObject) dataEntity, rows, oldValue);
    }

    protected void onPropertyChanged(DynamicObject dataEntity, Object newValue, Object oldValue) {
        dataEntity.getDataEntityState().setBizChanged(getOrdinal(), true);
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
