/* Stand-in for the host's save service: writes rows through the stand-in ORM, type by type. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ORM.save(dataEntities[i].getDataEntityType(), new DynamicObject[]{dataEntities[i]});
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    /**
     * The option is ignored here, unlike the host, which applies its settings to the update.
     */
    public static void update(DynamicObject dataEntity, OperateOption option) {
        save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
