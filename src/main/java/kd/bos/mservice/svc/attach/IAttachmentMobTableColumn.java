/* Marker for the attachment column of a mobile table. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentMobTableColumn {
}
