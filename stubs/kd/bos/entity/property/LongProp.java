/* Stand-in for the host's LongProp: a field holding a Long value. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public LongProp() {
        setPropertyType(Long.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
