/*
 * Attachment operations reported to the attachment manager service.
 */
package kd.bos.mservice.attachment;

public enum AttachmentOpType {
    Upload,
    Download,
    PreView,
    Remove,
    Mark,
    Rename
}
