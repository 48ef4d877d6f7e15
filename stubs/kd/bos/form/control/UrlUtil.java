/*
 * Stand-in for the host's URL helper of the control package: reads a query parameter of a URL and
 * records, for a temporary file URL, which form and app may read that file.
 */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.serialization.SerializationUtils;

public class UrlUtil {

    /** The raw (still encoded) value of query parameter name, or "" when the URL or the parameter is absent. */
    public static String getParam(String url, String name) {
        if (url == null || name == null || url.indexOf('?') < 0) {
            return "";
        }
        String query = url.substring(url.indexOf('?') + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if ((eq < 0 ? pair : pair.substring(0, eq)).equals(name)) {
                return eq < 0 ? "" : pair.substring(eq + 1);
            }
        }
        return "";
    }

    /** Stores {formId, appId} for the temporary file id of url, for two hours. */
    public static void cacheTempFilePermissionParam(String url, String formId, String appId) {
        String id = getParam(url, "id");
        if (id.isEmpty()) {
            return;
        }
        Map<String, Object> check = new LinkedHashMap<>();
        check.put("formId", formId);
        check.put("appId", appId);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
                .put("TempFileCheckId:" + id, SerializationUtils.toJsonString(check), 7200);
    }
}
