/* Marker for the runtime property of a picture field. */
package kd.bos.mservice.svc.picture;

public interface IPictureProp {
}
