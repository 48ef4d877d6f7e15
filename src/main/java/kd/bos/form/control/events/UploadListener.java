/* Listener of uploads, removals and reorders on an attachment panel or an image list. */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface UploadListener {

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }

    default void afterReOrder(UploadEvent e) {
    }
}
