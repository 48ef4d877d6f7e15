/* Marker for the designer element of a picture field. */
package kd.bos.mservice.svc.picture;

public interface IPictureField {
}
