/*
 * Called before an attachment is removed; the method has no default body, so every implementer
 * must define it.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 标准附件字段，删除附件前触发的动作
 *
 */

@SdkPublic
public interface BeforeAttachmentRemoveListener {

	void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt);
	
}
