/*
 * Event object handed to download listeners, holding the event source and the downloaded
 * attachment data as one untyped Object that is set once at construction and has no setter.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class AttachmentDownLoadEvent extends EventObject {
	private static final long serialVersionUID = 4765547158864855654L;
	/**
	 * Untyped, so readers must cast it to whatever shape the firing code passed in.
	 */
	private Object targetAttachments;

	@ScriptDeprecated
	public AttachmentDownLoadEvent(Object source, Object targetAttachments) {
		super(source);
		this.targetAttachments = targetAttachments;
	}

	@KSMethod
	public Object getTargetAttachments() {
		return targetAttachments;
	}
}
