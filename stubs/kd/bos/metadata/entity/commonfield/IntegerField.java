/* Stand-in for the host's designer integer field: runtime property IntegerProp (declared as DecimalProp). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;

public class IntegerField extends Field<DecimalProp> {

    @Override
    protected DecimalProp createDynamicProperty() {
        return new IntegerProp();
    }

    @Override
    public int getFieldDBType() {
        return java.sql.Types.INTEGER;
    }
}
