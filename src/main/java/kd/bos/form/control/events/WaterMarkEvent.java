/* Collects the watermark texts (key -> value) that listeners add for a picture control. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class WaterMarkEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> map = new LinkedHashMap<>();

    public WaterMarkEvent(Object source) {
        super(source);
    }

    public void addDataOption(String key, String value) {
        map.put(key, value);
    }

    public Map<String, String> getMap() {
        return map;
    }
}
