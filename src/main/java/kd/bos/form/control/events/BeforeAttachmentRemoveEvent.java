/*
 * Event handed to listeners before an attachment is removed. It carries the attachment as a map, a
 * cancel flag and a message, all writable, so a listener can mark the removal cancelled and give a
 * reason for whatever code reads them back.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 删除之前触发的事件
 *
 */
@KSObject
@SdkPublic
public class BeforeAttachmentRemoveEvent extends EventObject {

	private static final long serialVersionUID = -4044880195110830289L;

	/**
	 * Starts false; only setCancel changes it, and nothing in this class resets it.
	 */
	private boolean cancel = false;
	
	/**
	 * Kept by reference, so changes a listener makes to the map are visible to the code that built
	 * the event.
	 */
	private Map<String,Object> attachemnt;

    private String msg;
    
	public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attachemnt) {
		super(source);
		this.attachemnt = attachemnt;
	}

	@KSMethod
	public boolean isCancel() {
		return cancel;
	}

	@KSMethod
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	@KSMethod
	public Map<String, Object> getAttachemnt() {
		return attachemnt;
	}

	@KSMethod
	public void setAttachemnt(Map<String, Object> attachemnt) {
		this.attachemnt = attachemnt;
	}

	/**
	 * @return 错误提示信息
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * @param msg 设置错误提示信息
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
}
