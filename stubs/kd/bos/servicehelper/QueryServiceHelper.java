/* Stand-in for the host's query service: rows and primary keys matching filters. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /**
     * selectFields is ignored here, so each row is the full stored entity. The host's query
     * returns rows that hold only the selected fields.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(ORM.select(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, -1));
        return result;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : ORM.select(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.select(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1).isEmpty();
    }
}
