/* Stand-in for the host's ORM helpers: clone copies a DynamicObject's values, primary key included. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrmUtils {

    /**
     * This stub copies each property's value reference, so a collection ends up shared by source
     * and copy, unlike the host's clone, which copies entry rows.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
            if (onlyDbProperty && p.isDbIgnore()) {
                continue;
            }
            copy.set(p, source.get(p));
        }
        if (clearPrimaryKey && source.getDataEntityType().getPrimaryKey() != null) {
            copy.set(source.getDataEntityType().getPrimaryKey(), null);
        }
        return copy;
    }
}
