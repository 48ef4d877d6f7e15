/* Stand-in for the host's TextProp: a field holding a String value. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public TextProp() {
        setPropertyType(String.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.VARCHAR;
    }
}
