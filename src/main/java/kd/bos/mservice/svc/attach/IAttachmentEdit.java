/* Marker for the attachment field editor. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentEdit {
}
