/*
 * Called before attachments upload; no default body, so each implementer must provide one.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 标准附件字段上传前动作
 *
 */

@SdkPublic
public interface BeforeAttachmentUploadListener {

	void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
	
}
