/* Stand-in for the host's designer default-value definition of a field. */
package kd.bos.entity.property;

public class FieldDefValue {
    private final Object value;

    public FieldDefValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
