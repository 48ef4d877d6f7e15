/* Marker for the designer element of an attachment field. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentField {
}
