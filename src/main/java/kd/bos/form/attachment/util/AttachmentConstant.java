/*
 * Page-cache keys shared by the attachment controls and the mobile (QR code) upload flow.
 */
package kd.bos.form.attachment.util;

public class AttachmentConstant {

    /** Entry row of the attachment field that started a mobile upload. */
    public static final String REDIS_KEY_ATTACHMENT_EDIT_ROW = "redis_key_attachment_edit_row";

    /** Parent entry row of the attachment field that started a mobile upload. */
    public static final String REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW = "redis_key_attachment_edit_parent_row";

    /** JSON list of the attachments uploaded from a phone, waiting for the control's callBack. */
    public static final String CACHE_KEY_SYNC_ATTACH = "cache_key_sync_attach";
}
