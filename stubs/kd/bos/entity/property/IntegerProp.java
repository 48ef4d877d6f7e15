/* Stand-in for the host's IntegerProp: a decimal field that holds whole numbers. */
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.INTEGER;
    }
}
