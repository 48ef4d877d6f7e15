/*
 * Where an attachment-field value was removed from: the bill header, an entry row or a sub-entry
 * row (relation-table column FID, FENTRYID or FDETAILID).
 */
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {
    HEAD,
    ENTRY,
    SUB_ENTRY
}
