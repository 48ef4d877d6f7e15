/* Listener asked for the watermark texts of a picture control. */
package kd.bos.form.control.events;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface WaterMarkListener {

    void getWaterMarkInfos(WaterMarkEvent e);
}
