/* Marker for the designer element of an attachment count field. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentCountField {
}
