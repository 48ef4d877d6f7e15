/* Marker for the runtime property of an attachment field. */
package kd.bos.mservice.svc.attach;

public interface IAttachmentProp {
}
