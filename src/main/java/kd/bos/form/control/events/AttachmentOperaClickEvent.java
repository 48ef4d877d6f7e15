/*
 * Carries an attachment-list button click: the event source, the key of the pressed operation and
 * the attachment data as an untyped object, all fixed at construction.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.sdk.annotation.SdkPublic;

/**
 * 附件列表操作按钮事件
 *
 */
@SdkPublic
public class AttachmentOperaClickEvent extends EventObject {

	
	private static final long serialVersionUID = -7657643575084183694L;

	/**
	 * Identifies which operation button was pressed; there is no setter.
	 */
	private String operaKey;
	
	private Object attachmentInfo;
	
	

	public AttachmentOperaClickEvent(Object source, String operaKey, Object attachmentInfo) {
		super(source);
		this.operaKey = operaKey;
		this.attachmentInfo = attachmentInfo;
	}

	public String getOperaKey() {
		return operaKey;
	}



	public Object getAttachmentInfo() {
		return attachmentInfo;
	}

}
