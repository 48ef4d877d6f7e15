/*
 * Stand-in for the host's system-parameter service: custom parameters and application parameters
 * (by app id and key) from stores the host fills.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    private static final Map<String, String> CUSTOM = new ConcurrentHashMap<>();
    private static final Map<String, Object> APP = new ConcurrentHashMap<>();

    /** A copy of the custom parameters; never null. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return new HashMap<>(CUSTOM);
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return APP.get(param.getAppId() + "/" + key);
    }

    /** Sets (or, with null, removes) a custom parameter. */
    public static void setCustomParameter(String key, String value) {
        if (value == null) {
            CUSTOM.remove(key);
        } else {
            CUSTOM.put(key, value);
        }
    }

    /** Sets (or, with null, removes) an application parameter. */
    public static void setAppParameter(String appId, String key, Object value) {
        if (value == null) {
            APP.remove(appId + "/" + key);
        } else {
            APP.put(appId + "/" + key, value);
        }
    }

    public static void clear() {
        CUSTOM.clear();
        APP.clear();
    }
}
