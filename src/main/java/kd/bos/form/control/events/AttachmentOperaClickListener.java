/*
 * Handler for attachment-list button clicks; its default body does nothing, so implementers
 * override it only when needed.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 附件列表操作按钮事件
 *
 */
@SdkPublic
public interface AttachmentOperaClickListener  {


	default void attachmentOperaClick(AttachmentOperaClickEvent e) {
		return;
	}
	

}
