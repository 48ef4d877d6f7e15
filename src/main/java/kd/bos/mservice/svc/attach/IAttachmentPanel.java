/* Marker for the attachment panel control. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentPanel {
}
