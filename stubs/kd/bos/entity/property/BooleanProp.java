/* Stand-in for the host's BooleanProp: a field holding a Boolean value. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.BOOLEAN;
    }
}
