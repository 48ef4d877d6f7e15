/*
 * Stand-in for the host's stored multi-language value. The current language comes from Lang; when
 * it has no text the "GLang" entry and then any non-blank entry are used.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        setLocaleValue(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().toString());
        if (value == null || value.trim().isEmpty()) {
            value = get("GLang");
        }
        if (value == null || value.trim().isEmpty()) {
            value = values().stream().filter(v -> v != null && !v.trim().isEmpty()).findFirst().orElse(value);
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().toString(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
