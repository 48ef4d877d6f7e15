/* Stand-in for the host's data reader: loads rows by primary key, keeping the order of the keys. */
package kd.bos.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        if (pks == null || pks.length == 0) {
            return byKey;
        }
        List<DynamicObject> rows = ORM.select(type, new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}, null, -1);
        for (Object pk : pks) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    byKey.put(row.getPkValue(), row);
                }
            }
        }
        return byKey;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadFromCache(new Object[]{pk}, type).values().stream().findFirst().orElse(null);
    }
}
