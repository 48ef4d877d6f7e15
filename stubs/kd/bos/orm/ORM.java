/*
 * Stand-in for the host's ORM. A main entity type is stored flat in the table named by its alias,
 * one column per simple or reference property (the reference's id); collections are not stored.
 * Tables and missing columns are created on first use, in the same database that DB reaches.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {
    private static final Set<String> READY_TABLES = ConcurrentHashMap.newKeySet();

    public static ORM create() {
        return new ORM();
    }

    /**
     * The algoKey and distinctable arguments are ignored here. Each entry of selectFields is read
     * as a plain property name, so an alias ("name as n") or a dotted path ("org.number") fails
     * here, though the host's query accepts both.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, WithEntityEntryDistinctable distinctable) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> rows = select(type, filters, orderBys, top);
        String[] fields = selectFields.split(",");
        List<Row> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String f : fields) {
                values.put(f.trim(), row.get(f.trim()));
            }
            List<Object> ordered = new ArrayList<>(values.values());
            result.add(new Row() {
                public Object get(int index) {
                    return ordered.get(index);
                }

                public Object get(String field) {
                    return values.get(field);
                }
            });
        }
        return new DataSet() {
            public Iterator<Row> iterator() {
                return result.iterator();
            }

            // Closing does nothing here because every row is already in memory, whereas the host's
            // DataSet holds query resources until it is closed.
            public void close() {
            }
        };
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1, WithEntityEntryDistinctable.get());
    }

    private static List<DynamicProperty> columns(DynamicObjectType type) {
        List<DynamicProperty> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty) && !p.isDbIgnore()) {
                columns.add((DynamicProperty) p);
            }
        }
        return columns;
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof DynamicComplexProperty) {
            return "BIGINT";
        }
        Class<?> t = p.getPropertyType();
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalizable()) {
            return "VARCHAR";
        }
        if (t == Long.class || t == long.class) {
            return "BIGINT";
        }
        if (t == Integer.class || t == int.class) {
            return "INT";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(23,10)";
        }
        if (Date.class.isAssignableFrom(t)) {
            return "TIMESTAMP";
        }
        if (t == Boolean.class || t == boolean.class) {
            return "BOOLEAN";
        }
        return "VARCHAR";
    }

    public static String table(DynamicObjectType type) {
        String alias = type.getAlias();
        return alias == null || alias.trim().isEmpty() ? "t_" + type.getName() : alias;
    }

    public static void ensureTable(DynamicObjectType type) {
        String table = table(type);
        if (READY_TABLES.contains(table)) {
            return;
        }
        List<DynamicProperty> columns = columns(type);
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        try (Connection c = DB.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pk.getColumnName() + " " + sqlType(pk) + " PRIMARY KEY)");
            for (DynamicProperty p : columns) {
                if (p != pk) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getColumnName() + " " + sqlType(p));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot create table " + table + ": " + e.getMessage(), e);
        }
        READY_TABLES.add(table);
    }

    private static Object toColumnValue(DynamicObject obj, DynamicProperty p) {
        if (p instanceof DynamicComplexProperty) {
            Object id = obj.get(p.getName() + "_id");
            return id instanceof Number || id instanceof String ? id : null;
        }
        Object v = obj.get(p);
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalizable() && v != null) {
            return v instanceof ILocaleString ? JSON.toJSONString(v) : JSON.toJSONString(new OrmLocaleValue(v.toString()));
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object fromColumnValue(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocalizable()) {
            String s = v.toString();
            return s.startsWith("{") ? new OrmLocaleValue(JSON.parseObject(s, HashMap.class)) : new OrmLocaleValue(s);
        }
        if (v instanceof java.sql.Timestamp) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        return v;
    }

    public static void save(DynamicObjectType type, DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return;
        }
        ensureTable(type);
        List<DynamicProperty> columns = columns(type);
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (DynamicProperty p : columns) {
            names.append(names.length() == 0 ? "" : ",").append(p.getColumnName());
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        String sql = "MERGE INTO " + table(type) + " (" + names + ") KEY (" + pk.getColumnName() + ") VALUES (" + marks + ")";
        try (Connection c = DB.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (DynamicObject obj : objs) {
                Object id = obj.getPkValue();
                if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
                    obj.set(pk, pk.getPropertyType() == String.class ? String.valueOf(ID.genLongId()) : ID.genLongId());
                }
                for (int i = 0; i < columns.size(); i++) {
                    ps.setObject(i + 1, toColumnValue(obj, columns.get(i)));
                }
                ps.executeUpdate();
                obj.getDataEntityState().setFromDatabase(true);
            }
        } catch (Exception e) {
            throw new IllegalStateException("save failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static List<DynamicObject> select(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        ensureTable(type);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        String sql = "SELECT * FROM " + table(type) + (where.isEmpty() ? "" : " WHERE " + where)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderByColumns(type, orderBy));
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicProperty> columns = columns(type);
        try (Connection c = DB.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (top < 0 || result.size() < top)) {
                    DynamicObject obj = new DynamicObject(type);
                    for (DynamicProperty p : columns) {
                        Object v = fromColumnValue(p, rs.getObject(p.getColumnName()));
                        if (p instanceof DynamicComplexProperty) {
                            obj.set(p.getName() + "_id", v);
                        } else {
                            obj.set(p, v);
                        }
                    }
                    obj.getDataEntityState().setFromDatabase(true);
                    result.add(obj);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("select failed: " + sql + ": " + e.getMessage(), e);
        }
        return result;
    }

    public static int delete(DynamicObjectType type, QFilter[] filters) {
        ensureTable(type);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        return DB.execute(null, "DELETE FROM " + table(type) + (where.isEmpty() ? "" : " WHERE " + where), params.toArray());
    }

    private static String orderByColumns(DynamicObjectType type, String orderBy) {
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            sb.append(sb.length() == 0 ? "" : ",").append(column(type, words[0]).getColumnName());
            if (words.length > 1) {
                sb.append(' ').append(words[1]);
            }
        }
        return sb.toString();
    }

    private static DynamicProperty column(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && ("id".equals(name) || "fid".equalsIgnoreCase(name))) {
            p = type.getPrimaryKey();
        }
        if (p == null && (name.endsWith("_id") || name.endsWith(".id"))) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (!(p instanceof DynamicProperty)) {
            throw new IllegalArgumentException("unknown property " + name + " of " + type.getName());
        }
        return (DynamicProperty) p;
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? "" : " AND ").append(condition(type, f, params));
                }
            }
        }
        return sb.toString();
    }

    private static String condition(DynamicObjectType type, QFilter f, List<Object> params) {
        DynamicProperty p = column(type, f.getProperty());
        String col = p.getColumnName();
        String cp = f.getCP().trim().toLowerCase();
        StringBuilder sb = new StringBuilder("(");
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = f.getValue() instanceof Collection ? (Collection<?>) f.getValue()
                    : f.getValue() instanceof Object[] ? Arrays.asList((Object[]) f.getValue()) : Arrays.asList(f.getValue());
            if (values.isEmpty()) {
                sb.append("in".equals(cp) ? "1=0" : "1=1");
            } else {
                sb.append(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                int i = 0;
                for (Object v : values) {
                    sb.append(i++ == 0 ? "?" : ",?");
                    params.add(convert(p, v));
                }
                sb.append(')');
            }
        } else if (f.getValue() == null && ("=".equals(cp) || "is null".equals(cp))) {
            sb.append(col).append(" IS NULL");
        } else {
            sb.append(col).append(' ').append(cp).append(" ?");
            params.add(convert(p, f.getValue()));
        }
        for (Object[] nest : f.getNests()) {
            sb.append(' ').append(nest[0]).append(' ').append(condition(type, (QFilter) nest[1], params));
        }
        return sb.append(')').toString();
    }

    private static Object convert(DynamicProperty p, Object v) {
        if (v == null) {
            return null;
        }
        Class<?> t = p instanceof DynamicComplexProperty ? Long.class : p.getPropertyType();
        if (t == String.class && !(v instanceof String)) {
            return String.valueOf(v);
        }
        if ((t == Long.class || t == Integer.class) && v instanceof String) {
            return Long.parseLong(((String) v).trim());
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }
}
