/*
 * Defines an integer field that holds an attachment count. It is marked not copyable, is backed at
 * runtime by AttachmentCountProp, uses an AttachmentCountEdit on the server side and is locked in
 * the new, edit, view, submit and audit states.
 */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.AttachmentCountEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mservice.svc.attach.IAttachmentCountField;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件计数字段项
 */
@SdkPublic
public class AttachmentCountField extends IntegerField implements IAttachmentCountField {

	public AttachmentCountField() {
		super();
		getFeatures().setCopyable(false);
	}

	@Override
	protected DecimalProp createDynamicProperty() {
		return new AttachmentCountProp();
	}
	
	@Override
	protected FieldEdit createServerEditor() {
		return new AttachmentCountEdit();
	}
	
	@Override
	public String getLock() {
		return "new,edit,view,submit,audit";
	}
	
}
