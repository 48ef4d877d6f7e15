/* Stand-in for the host's mobile table data packer: one row data per row of the args' entry, holding that row's property values. */
package kd.bos.form.mcontrol.mobtable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public class MobTablePackageDataHandler {

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        MobTableHandleResult result = new MobTableHandleResult();
        DynamicObjectCollection rows = args.getModel().getEntryEntity(args.getEntryKey());
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            MobTableRowData data = new MobTableRowData();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                data.setValue(p.getName(), row.get(p));
            }
            result.getMobTableRowDataList().add(data);
        }
        return result;
    }
}
