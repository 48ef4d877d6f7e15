/* Stand-in for the host's designer field features: whether the field is copied when a bill is copied. */
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {
    private boolean copyable = true;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }
}
