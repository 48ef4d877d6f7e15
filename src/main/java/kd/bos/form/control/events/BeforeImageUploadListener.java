/*
 * Hook run before an image upload; it is abstract, so every implementer must provide it.
 */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface BeforeImageUploadListener {
	
	void beforeImageUpload(BeforeImageUploadEvent evt);
}
