/* Stand-in for the host's multi-language text field. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isLocalizable() {
        return true;
    }
}
