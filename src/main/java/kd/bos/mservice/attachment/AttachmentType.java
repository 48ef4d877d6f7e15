/*
 * Kind of control an attachment comes from.
 */
package kd.bos.mservice.attachment;

public enum AttachmentType {
    attachmentpanel,
    attachmentfield,
    image,
    toolbar
}
