/*
 * Carries the source and the image maps about to be uploaded for the picture control; there is no
 * setter, though the list itself stays mutable.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 图片控件用的
 *
 */

@SdkPublic
public class BeforeImageUploadEvent extends EventObject{
	
	private List<Map<String,Object>> sourceImages;
	
	public BeforeImageUploadEvent(Object source, List<Map<String, Object>> sourceImages) {
		super(source);
		this.sourceImages = sourceImages;
	}

	public List<Map<String, Object>> getSourceImages() {
		return sourceImages;
	}

}
