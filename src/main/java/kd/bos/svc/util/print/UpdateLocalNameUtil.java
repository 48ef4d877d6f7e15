/*
 * Writes the localized names of a record into its "_l" table (fpkid, fid, flocaleid, fname): for
 * each (locale -> text) the row of that record and locale is deleted and inserted anew.
 */
package kd.bos.svc.util.print;

import java.sql.Types;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class UpdateLocalNameUtil {

    public static void updateLocaleName(Object pk, int pkType, Map names, String table) {
        if (names == null || names.isEmpty()) {
            return;
        }
        String deleteSql = "delete from " + table + " where fid = ? and flocaleid = ?";
        String insertSql = "insert into " + table + " (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)";
        for (Object o : names.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            String locale = String.valueOf(entry.getKey());
            Object text = entry.getValue();
            DB.execute(DBRoute.basedata, deleteSql, new Object[] { new SqlParameter("fid", pkType, pk),
                    new SqlParameter("flocaleid", Types.VARCHAR, locale) });
            DB.execute(DBRoute.basedata, insertSql, new Object[] {
                    new SqlParameter("fpkid", Types.VARCHAR, String.valueOf(DB.genLongId(table))),
                    new SqlParameter("fid", pkType, pk), new SqlParameter("flocaleid", Types.VARCHAR, locale),
                    new SqlParameter("fname", Types.VARCHAR, text == null ? null : String.valueOf(text)) });
        }
    }
}
