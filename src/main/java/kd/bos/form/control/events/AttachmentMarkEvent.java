/*
 * Event raised after a file is annotated, carrying the source, the file uid and the annotation
 * text. Both strings have public setters, so a listener can change what later readers of the same
 * event object see.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 标注事件
 *
 */
@KSObject
@SdkPublic
public class AttachmentMarkEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/** 文件id */
	private String uid;
	/** 标注描述 */
	private String description;
	
	

	public AttachmentMarkEvent(Object source, String uid, String description) {
		super(source);
		this.uid = uid;
		this.description = description;
	}
	
	/**
	 * Overridden only to add the script annotation so scripts can read the source; the value is
	 * exactly what EventObject stores.
	 */
	@Override
	@KSMethod
	public Object getSource() {
		return super.getSource();
	}

	@KSMethod
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@KSMethod
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
