/*
 * Event given to listeners before attachments upload. It holds the source attachment maps, a
 * cancel flag, a separate list of attachments to cancel and a message, each replaceable through
 * setters so a listener can refuse the whole batch or single out items.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 上传之前触发的动作
 *
 */

@SdkPublic
public class BeforeAttachmentUploadEvent extends EventObject {


	/**
	 * Starts false; this class only stores the value and never acts on it.
	 */
	private boolean cancel = false;
	
	/**
	 * The caller's list is kept by reference, so additions or removals by a listener reach the
	 * caller.
	 */
	private List<Map<String,Object>> sourceAttachments;
	
	/**
	 * Starts as an empty list rather than null, so a listener can add entries straight away
	 * without calling the setter first.
	 */
	private List<Map<String,Object>> cancelAttachments = new ArrayList<>(10);
	
	private String msg;
	
	

	public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments) {
		super(source);
		this.sourceAttachments = sourceAttachments;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public List<Map<String, Object>> getSourceAttachments() {
		return sourceAttachments;
	}

	
	public void setSourceAttachments(List<Map<String, Object>> sourceAttachments) {
		this.sourceAttachments = sourceAttachments;
	}

	public List<Map<String, Object>> getCancelAttachments() {
		return cancelAttachments;
	}

	public void setCancelAttachments(List<Map<String, Object>> cancelAttachments) {
		this.cancelAttachments = cancelAttachments;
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
