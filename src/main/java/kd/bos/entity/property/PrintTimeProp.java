/*
 * A date-time field whose default-value step is left empty, so new rows get no value from this
 * property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrintTimeProp extends DateTimeProp {

	@ScriptDeprecated
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex){
		
	}
}
