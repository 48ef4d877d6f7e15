/* Stand-in for the host's DecimalProp: a numeric field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    @Override
    public int getDbType() {
        return java.sql.Types.DECIMAL;
    }
}
