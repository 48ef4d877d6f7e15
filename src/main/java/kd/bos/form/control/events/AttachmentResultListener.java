/*
 * Receives upload results wrapped in UploadResultEvent; the default does nothing, making the
 * override optional.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 *  附件回写后，引发的事件
 *
 */
@SdkPublic
public interface AttachmentResultListener {

	
	default void uploadResult(UploadResultEvent e) {
		return;
	}
	
}
