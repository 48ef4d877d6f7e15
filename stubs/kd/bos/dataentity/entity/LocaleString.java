/* Stand-in for the host's multi-language text value used by callers. */
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        super(value);
    }
}
