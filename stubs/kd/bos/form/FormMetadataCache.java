/*
 * Stand-in for the host's form configuration cache. A form the host registered answers with its
 * entity and app; any other form id is its own entity, in app "bos".
 */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormMetadataCache {
    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    public static void register(String formId, FormConfig config) {
        CONFIGS.put(formId, config);
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.getOrDefault(formId, new FormConfig(formId, "bos"));
    }
}
