/*
 * Defines a base-data field whose referenced entity is fixed to one constant id and whose runtime
 * property is a ConvertRuleRecordProp. The field is locked in the new, edit, view, submit and
 * audit states, and its client and server editors are inherited unchanged.
 */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.form.field.FieldEdit;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据转换记录字段
 */
@SdkPublic
public class ConvertRuleRecordField extends BasedataField {
	private static final String BASE_ENTITY_ID = "e8baac5b000001ac";

	public ConvertRuleRecordField() {
		this.defValueType = 0;
	}

	@Override
	public String getBaseEntityId() {
		return BASE_ENTITY_ID;
	}

	@Override
	protected FieldEdit createServerEditor() {
		return super.createServerEditor();
	}

	@Override
	protected BasedataProp createDynamicProperty() {
		return new ConvertRuleRecordProp();
	}

	@Override
	public Map<String, Object> createEditor() {
		return super.createEditor();
	}

	@Override
	public String getLock() {
		return "new,edit,view,submit,audit";
	}

	@Override
	protected FieldDefValue buildFieldDefValue() {
		// Returns null, so no default-value definition is built for this field.
		return null;
	}

}
