package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

/**
 * 查看点击事件监听
 */
@SdkPublic
public interface IAttachmentMobTableColumnListener {

    /**
     * 查看前事件
     *
     * @param showAttachmentsArgs
     */
    default void beforeShowAttachments(BeforeShowAttachmentsArgs showAttachmentsArgs) {
    }
}
