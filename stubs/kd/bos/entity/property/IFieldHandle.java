/*
 * Stand-in for the host's field behaviour shared by every runtime field property: the model sets
 * values through setFieldValue and fills new rows through applyDefaultValue.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

public interface IFieldHandle extends IDataEntityProperty {

    Object getDefValue();

    void setDefValue(Object defValue);

    default void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    default void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
        if (getDefValue() != null) {
            setFieldValue(model, dataEntity, getDefValue());
        }
    }

    default int getFeatures() {
        return PropertyFeatures.DEFAULT;
    }
}
