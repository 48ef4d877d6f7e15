/*
 * Reads the attachment preview settings from the custom system parameters: "previewType" (the
 * preview mode, e.g. "3" read-only office preview, "5" custom extensions listed in
 * "customPreviewType") and the proxy base urls "previewProxyUrl_<type>" / "downloadProxyUrl_<type>".
 * A missing setting reads as "".
 */
package kd.bos.form.attachment.util;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamUtil {

    public static String getPreviewType() {
        return valueOf("previewType");
    }

    public static String getParamByType(String urlType, boolean isPreview) {
        return valueOf((isPreview ? "previewProxyUrl_" : "downloadProxyUrl_") + urlType);
    }

    public static Map<String, String> getCustomParam() {
        return SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
    }

    private static String valueOf(String key) {
        String value = getCustomParam().get(key);
        return value == null ? "" : value.trim();
    }
}
