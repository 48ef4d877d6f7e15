/* Stand-in for the host's multi-language text: a map of language code to text. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getItem(String lang);

    void setItem(String lang, String value);

    String getLocaleValue();

    void setLocaleValue(String value);
}
