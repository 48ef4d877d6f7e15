/* Stand-in for the host's data writer. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        ORM.save((DynamicObjectType) type, dataEntities);
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
