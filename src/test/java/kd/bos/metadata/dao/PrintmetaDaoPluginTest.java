/*
 * Tests the DAO plugin that mirrors print template metadata into t_bas_printtplinfo, its
 * per-locale names into t_bas_printtplinfo_l, and its root plugins into t_meta_scriptrelpage rows.
 * The static block runs once per class load: it adds the plugin to MetadataDao and registers the
 * bill form "h10_printbill_F". Templates point their entity id at that form, and its key is
 * expected back as fbillformid. rows runs raw SQL on the basedata route, and info and relations
 * are narrow queries built on it.
 */
package kd.bos.metadata.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;

class PrintmetaDaoPluginTest {
    /**
     * Expected create and modify time on a first DAO save; the tests compare against this constant
     * rather than the clock.
     */
    private static final Timestamp FIXED = Timestamp.valueOf("2018-08-08 18:08:08");

    static {
        MetadataDao.addPlugIn(new PrintmetaDaoPlugin());
        FormMetadata bill = new FormMetadata();
        bill.setId("h10_printbill_F");
        bill.setKey("h10_printbill");
        MetadataDao.register(bill);
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // Column labels are lowercased so lookups such as "fid" match whatever case the
                // database reports.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                out.add(row);
            }
            return out;
        });
    }

    private static Map<String, Object> info(String tplId) {
        // Returns null when there is no row, which the check after delete relies on.
        return rows("select * from t_bas_printtplinfo where fprinttplid = ?", tplId).stream().findFirst().orElse(null);
    }

    private static List<Map<String, Object>> relations(String tplId) {
        return rows("select fscriptid, fenable from t_meta_scriptrelpage where fpageid = ? order by fscriptid", tplId);
    }

    private static Plugin plugin(String fpk, int type, boolean enabled) {
        Plugin p = new Plugin();
        p.setFpk(fpk);
        p.setType(type);
        p.setEnabled(enabled);
        return p;
    }

    private static PrintMetadata template(String id, String isv, Plugin... plugins) {
        PrintMetadata tpl = new PrintMetadata();
        tpl.setId(id);
        tpl.setKey(id + "_no");
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "模板");
        name.setItem("en_US", "Template");
        tpl.setName(name);
        tpl.setEntityId("h10_printbill_F");
        tpl.setIsv(isv);
        tpl.getRootAp().setKey(id + "_root");
        tpl.getRootAp().getPlugins().addAll(List.of(plugins));
        return tpl;
    }

    private static Map<String, Object> relation(String scriptId, String enable) {
        // Map.of equals a HashMap row with the same entries; fenable is compared as the string "1"
        // or "0".
        return Map.of("fscriptid", scriptId, "fenable", enable);
    }

    @Test
    void daoSaveInsertsThenUpdatesInfoNamesAndScriptRelationsAndDeleteRemoves() {
        long user = Long.parseLong(RequestContext.get().getUserId());
        // Only type-1 plugins give relation rows: s3 (type 0) gets none, and disabled s2 is stored
        // with fenable "0". A first DAO save writes creator 1, modifier 0 and enabled "1".
        PrintMetadata tpl = template("h10_tpl1", "", plugin("s1", 1, true), plugin("s2", 1, false), plugin("s3", 0, true));
        MetadataDao.save(new AbstractMetadata[]{tpl});
        Map<String, Object> row = info("h10_tpl1");
        assertEquals("h10_printbill", row.get("fbillformid"));
        assertEquals("h10_tpl1_no", row.get("fnumber"));
        assertEquals(FIXED, row.get("fcreatetime"));
        assertEquals(FIXED, row.get("fmodifytime"));
        assertEquals(1L, row.get("fcreatorid"));
        assertEquals(0L, row.get("fmodifierid"));
        assertEquals("1", row.get("fenable"));
        // Expects one name row per locale, sorted by flocaleid with the English name first.
        assertEquals(List.of(Map.of("fname", "Template"), Map.of("fname", "模板")), rows(
                "select fname from t_bas_printtplinfo_l where fid = ? order by flocaleid", String.valueOf(row.get("fid"))));
        assertEquals(List.of(relation("s1", "1"), relation("s2", "0")), relations("h10_tpl1"));

        // Taken one second early so a modify time stamped during the save is strictly after it
        // despite clock rounding.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);
        tpl.setIsv("acme");
        tpl.setKey("h10_tpl1_v2");
        // Dropping s2 rewrites the relations to s1 only. The update keeps fid and the fixed create
        // time, follows the new key into fnumber, and sets creator and modifier to the current
        // user.
        tpl.getRootAp().getPlugins().remove(1);
        MetadataDao.save(new AbstractMetadata[]{tpl});
        Map<String, Object> updated = info("h10_tpl1");
        assertEquals(row.get("fid"), updated.get("fid"));
        assertEquals("h10_tpl1_v2", updated.get("fnumber"));
        assertEquals(FIXED, updated.get("fcreatetime"));
        assertTrue(((Timestamp) updated.get("fmodifytime")).after(before));
        assertEquals(user, updated.get("fcreatorid"));
        assertEquals(user, updated.get("fmodifierid"));
        assertEquals(List.of(relation("s1", "1")), relations("h10_tpl1"));

        MetadataDao.delete("h10_tpl1");
        assertEquals(null, info("h10_tpl1"));
    }

    @Test
    void runtimeSaveOfAnIsvTemplateSkipsRelationsAndKsRefIdsKeepTypeOneByFpk() {
        Timestamp before = new Timestamp(System.currentTimeMillis() - 1000);
        // The runtime save path stamps the current time and user on a template that has a
        // non-empty isv, and writes no relation rows for it.
        PrintmetaDaoPlugin plugIn = new PrintmetaDaoPlugin();
        plugIn.setUpgradeStrategy(new StandUpgradeStrategy());
        plugIn.setAppGroup(null);
        plugIn.saveRuntimeMeta(new AbstractMetadata[]{template("h10_tpl2", "acme", plugin("s1", 1, true))});
        Map<String, Object> row = info("h10_tpl2");
        assertTrue(((Timestamp) row.get("fcreatetime")).after(before));
        assertEquals(Long.parseLong(RequestContext.get().getUserId()), row.get("fcreatorid"));
        assertEquals("h10_tpl2_no", row.get("fnumber"));
        assertTrue(relations("h10_tpl2").isEmpty());

        Map<String, Plugin> ksIds = new HashMap<>();
        Plugin last = plugin("a", 1, false);
        // addKSRefId keys plugins by fpk and keeps only type 1, so "b" (type 2) is skipped. A
        // later plugin with the same fpk replaces the earlier one, so "a" maps to the disabled
        // last entry.
        plugIn.addKSRefId(ksIds, List.of(plugin("a", 1, true), plugin("b", 2, true), last));
        assertEquals(Map.of("a", last), ksIds);
    }
}
