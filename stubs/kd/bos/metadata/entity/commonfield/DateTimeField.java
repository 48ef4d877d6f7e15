/* Stand-in for the host's designer date-time field: runtime property DateTimeProp. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {

    @Override
    protected DateTimeProp createDynamicProperty() {
        return new DateTimeProp();
    }

    @Override
    public int getFieldDBType() {
        return java.sql.Types.TIMESTAMP;
    }
}
