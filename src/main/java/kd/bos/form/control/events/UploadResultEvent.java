/*
 * Event carrying upload results as a list of maps from the source to listeners; the list is set
 * once at construction, has no setter and is returned by reference.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 上传后，用于回写附件字段
 *
 */
@KSObject
@SdkPublic
public class UploadResultEvent extends EventObject {

	private static final long serialVersionUID = -7685069351772954669L;
	
	private List<Map<String, Object>> attachResultInfo;

	@ScriptDeprecated
	public UploadResultEvent(Object source, List<Map<String, Object>> attachResultInfo) {
		super(source);
		this.attachResultInfo = attachResultInfo;
	}

	public List<Map<String, Object>> getAttachResultInfo() {
		return attachResultInfo;
	}
}
