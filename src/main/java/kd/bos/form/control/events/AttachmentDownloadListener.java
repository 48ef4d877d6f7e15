/*
 * Callback run after attachments are downloaded; the default body does nothing, so implementers
 * override it only when they need to react.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 标准附件字段，附件下载后触发事件
 *
 */
@SdkPublic
public interface AttachmentDownloadListener {
	
/**
 * 附件下载后事件
 * @param evt
 */
	default void  attachmentAfterDownload(AttachmentDownLoadEvent evt) {
		return;
	}
}
