/*
 * A user field that overrides default-value assignment with an empty method, so no default user is
 * applied.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class PrintUserProp extends UserProp {

	@ScriptDeprecated
    public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex){
		
	}
}
