/* Stand-in for the host's DateTimeProp: a field holding a Date value. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp() {
        setPropertyType(java.util.Date.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.TIMESTAMP;
    }
}
