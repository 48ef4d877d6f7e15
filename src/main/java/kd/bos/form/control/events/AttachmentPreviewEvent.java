/*
 * Event passed to preview listeners, holding the source and the previewed attachments as an
 * untyped object fixed at construction.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentPreviewEvent extends EventObject {

	
	private static final long serialVersionUID = 8846484199764371111L;
	private Object targetAttachments;

	public AttachmentPreviewEvent(Object source, Object targetAttachments) {
		super(source);
		this.targetAttachments = targetAttachments;
	}
	
	/**
	 * Script-visible read of the stored attachments; there is no setter, so the reference never
	 * changes after construction.
	 */
	@KSMethod
	public Object getTargetAttachments() {
		return targetAttachments;
	}
}
