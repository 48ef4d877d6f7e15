/*
 * Callback run after attachments are previewed; the default is empty, so implementers override it
 * only to react.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 标准附件字段附件浏览后，可触发的事件
 *
 */

@SdkPublic
public interface AttachmentPreviewListener {
	
	/**
	 * 附件浏览事件
	 * @param evt
	 */
	default void  attachmentAfterPreview(AttachmentPreviewEvent evt) {
		return;
	}
}
