/*
 * Receives annotation events; the default mark body is empty, so implementing it is optional.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 标注后事件监听
 *
 */
@SdkPublic
public interface AttachmentMarkListener {

	public default void  mark(AttachmentMarkEvent evt) {
		return;
	} 
	
}
