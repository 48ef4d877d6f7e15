/*
 * Drives AttachmentRecoveryUtils through a demo bill that has one attachment in each place: the
 * attachment panel, a header attachment field and a field on the first entry row. saveBill must
 * run first, because it fills pk, entryPk and the three stored rows that every other helper reads.
 * deleteAll then removes all three through their controls, which should write one backup record
 * each to bos_backup_data_record and move each file to a backup path. The tests recover either by
 * parameter or by record ids, then check files, service rows, attachment rows, relation rows and
 * record status.
 */
package kd.bos.attachment.recover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.mservice.attachment.AttachmentRecoverParam;
import kd.bos.mvc.FormHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentRecoveryUtilsBillTest {
    private static final String FORM = "h8_recover_bill";
    /**
     * Relation tables for the header and entry fields follow the form number, so they give
     * tk_h8_recover_bill_att and tk_h8_recover_bill_entryatt.
     */
    private static final String HEAD_TABLE = "tk_" + FORM + "_att";
    private static final String ENTRY_TABLE = "tk_" + FORM + "_entryatt";
    private final FileService files = FileServiceFactory.getAttachmentFileService();
    private IFormView view;
    private Long pk;
    private Long entryPk;
    private DynamicObject panelRow;
    private DynamicObject headRow;
    private DynamicObject entryRow;
    /**
     * The client maps that were sent, in the order panel, header, entry; indexes 0 to 2 mean those
     * three places everywhere below.
     */
    private final List<Map<String, Object>> sent = new ArrayList<>();

    private static List<Map<String, Object>> list(Map<String, Object> att) {
        return new ArrayList<>(Arrays.asList(att));
    }

    /**
     * Works on a copy with the delete flag set, so the originals in sent stay reusable for lookups
     * by uid.
     */
    private static Map<String, Object> deleted(Map<String, Object> sent) {
        Map<String, Object> att = new HashMap<>(sent);
        att.put("delete", true);
        return att;
    }

    /**
     * Panel rows are found by fnumber and field rows by uid, both matched against the client map's
     * uid.
     */
    private static DynamicObject row(String entity, String uidField, Map<String, Object> att) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter(uidField, "=", att.get("uid")).toArray());
    }

    private AttachmentPanel panel() {
        return view.getControl("attachmentpanel");
    }

    private void saveBill() {
        view = DemoBills.open(FORM);
        view.getModel().setValue("billno", "BN-1");
        view.getModel().createNewEntryRow("entryentity");
        for (String name : new String[]{"p.txt", "h.txt", "e.txt"}) {
            sent.add(DemoBills.clientAttachment(name, name));
        }
        Map<String, Object> p = sent.get(0), h = sent.get(1), e = sent.get(2);
        // Each control gets its own copy of the map, so whatever a control writes into it cannot
        // change sent.
        panel().upload(list(new HashMap<>(p)));
        ((AttachmentEdit) view.getControl("attfield")).postBack(list(new HashMap<>(h)), 0, -1);
        ((AttachmentEdit) view.getControl("entryatt")).postBack(list(new HashMap<>(e)), 0, -1);
        FormHost.save(view);
        pk = (Long) view.getModel().getDataEntity().getPkValue();
        entryPk = (Long) view.getModel().getEntryRowEntity("entryentity", 0).getPkValue();
        panelRow = row("bos_attachment", "fnumber", p);
        headRow = row("bd_attachment", "uid", h);
        entryRow = row("bd_attachment", "uid", e);
    }

    private void deleteAll() {
        panel().remove(new HashMap<>(sent.get(0)));
        ((AttachmentEdit) view.getControl("attfield")).postBack(list(deleted(sent.get(1))), 0, -1);
        ((AttachmentEdit) view.getControl("entryatt")).postBack(list(deleted(sent.get(2))), 0, -1);
    }

    /**
     * A panel row keeps the stored file id directly in ffileid, while a field row keeps a url that
     * has to be mapped back to the stored path.
     */
    private static String path(DynamicObject row) {
        return row.getDataEntityType().getName().equals("bos_attachment") ? row.getString("ffileid")
                : AttachmentServiceHelper.storedPath(row.getString("url"));
    }

    /**
     * Scans the backup records of one owner pk and picks the one whose data_tag id matches the
     * attachment row; returns null if none does.
     */
    private static DynamicObject record(Object billPk, DynamicObject row) {
        for (DynamicObject r : BusinessDataServiceHelper.load("bos_backup_data_record", "id,data,data_tag,source,status,billnumber,billpkid",
                new QFilter("billpkid", "=", String.valueOf(billPk)).toArray())) {
            if (SerializationUtils.fromJsonString(r.getString("data_tag"), AttachmentDeleteInfo.class).getId() == row.getLong("id")) {
                return r;
            }
        }
        return null;
    }

    private List<DynamicObject> records() {
        // The entry attachment's record is keyed by the entry row pk, not the bill pk; the list
        // order matches panel, header, entry.
        return Arrays.asList(record(pk, panelRow), record(pk, headRow), record(entryPk, entryRow));
    }

    /**
     * Counts the relation rows that link one owner id to one attachment pk; returns 0 when there
     * are none.
     */
    private static int relations(String table, String owner, Object ownerId, DynamicObject att) {
        return DB.query(DBRoute.base, "select count(*) from " + table + " where " + owner + " = ? and FBASEDATAID = ?",
                new Object[]{ownerId, att.getPkValue()}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    private static boolean exists(DynamicObject row) {
        return QueryServiceHelper.exists(row.getDataEntityType().getName(), new QFilter("id", "=", row.getPkValue()).toArray());
    }

    /**
     * For each attachment the file and its bos_svc_attachment row must be back; whether the
     * attachment row itself is back is passed in, because recovering files only leaves it deleted.
     */
    private void assertRestored(boolean rows, String status) {
        for (DynamicObject row : Arrays.asList(panelRow, headRow, entryRow)) {
            assertTrue(files.exists(path(row)));
            assertTrue(QueryServiceHelper.exists("bos_svc_attachment", new QFilter("path", "=", path(row)).toArray()));
            assertEquals(rows, exists(row));
        }
        records().forEach(r -> assertEquals(status, r.getString("status")));
    }

    @Test
    void deletesThroughPanelAndFieldRecordBackupsAndMoveFiles() {
        saveBill();
        // The entry relation exists before deletion, so the 0 at 325 shows that the delete removed
        // it.
        assertEquals(1, relations(ENTRY_TABLE, "FENTRYID", entryPk, entryRow));
        deleteAll();

        // The panel removal reaches the client as removeAttachment with the panel row's fnumber as
        // uid.
        Map<?, ?> removed = (Map<?, ?>) DemoBills.proxy(view).getInvocations("attachmentpanel", "removeAttachment").get(0)[0];
        assertEquals(panelRow.getString("fnumber"), removed.get("uid"));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("attfield")).isEmpty());
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("entryatt", 0)).isEmpty());
        assertEquals(0, relations(ENTRY_TABLE, "FENTRYID", entryPk, entryRow));
        // The panel entry has no relation table, so its table name is expected to be null.
        String[] sources = {"attachmentPanel", "attachmentProp", "attachmentProp"};
        String[] tables = {null, HEAD_TABLE, ENTRY_TABLE};
        DynamicObject[] rows = {panelRow, headRow, entryRow};
        for (int i = 0; i < 3; i++) {
            DynamicObject r = records().get(i);
            // Status "0" is a fresh delete; the later tests show "1" after recovering files only
            // and "2" after a full recovery.
            assertEquals("0", r.getString("status"));
            assertEquals(sources[i], r.getString("source"));
            assertEquals(FORM, r.getString("billnumber"));
            AttachmentPropDeleteInfo info = SerializationUtils.fromJsonString(r.getString("data_tag"), AttachmentPropDeleteInfo.class);
            assertEquals(path(rows[i]), info.getAttachManageInfo().getPath());
            // The original row and file are gone and the copy at the backup path exists, so the
            // file was moved, not only recorded.
            assertFalse(exists(rows[i]));
            assertFalse(files.exists(path(rows[i])));
            assertTrue(files.exists(info.getBackupPath()));
            assertEquals(tables[i], info.getTableName());
            // Only the two field records carry relation data, so the panel record at index 0 is
            // skipped.
            if (i > 0) {
                assertEquals(rows[i].getPkValue(), info.getTableDataList().get(0).getAttachmentId());
                // The owner pk is kept as text: the bill pk for the header field and the entry row
                // pk for the entry field.
                assertEquals(String.valueOf(i == 1 ? pk : entryPk), info.getTableDataList().get(0).getBillPkId());
            }
        }
    }

    @Test
    void fileStillReferencedByAnotherPanelRowIsOnlyRecorded() {
        saveBill();
        panel().bindData(new BindingContext(view.getModel().getDataEntity()));
        // The panel is bound again so the client data holds the stored url, which the second
        // upload reuses to point at the same file.
        Map<?, ?> shown = ((List<Map<?, ?>>) DemoBills.proxy(view).getEntryProperty("attachmentpanel", "data")).get(0);
        Map<String, Object> copy = DemoBills.clientAttachment("p.txt", "x");
        copy.put("url", shown.get("url"));
        panel().upload(list(copy));
        FormHost.save(view);
        // The file is still referenced by the copy, so deleting the first entry writes a record
        // with no backup path and leaves the file and service row in place.
        panel().remove(new HashMap<>(sent.get(0)));

        AttachmentPanelDeleteInfo info = SerializationUtils.fromJsonString(record(pk, panelRow).getString("data_tag"), AttachmentPanelDeleteInfo.class);
        assertNull(info.getBackupPath());
        assertTrue(files.exists(path(panelRow)));
        assertTrue(QueryServiceHelper.exists("bos_svc_attachment", new QFilter("path", "=", path(panelRow)).toArray()));
        assertEquals(path(panelRow), path(row("bos_attachment", "fnumber", copy)));
    }

    @Test
    void recoverByParamRestoresOnlyRequestedIdsWithoutRelationsOnce() {
        saveBill();
        deleteAll();
        AttachmentRecoverParam param = new AttachmentRecoverParam();
        param.setEntityNumber(FORM);
        param.setBillPkIds(Arrays.asList(pk));
        param.setEntryPkIds(Arrays.asList(entryPk));
        // Only the panel id is requested, so only the panel row comes back; the header row stays
        // deleted and the entry record keeps status "0".
        param.setAttachmentPanelIds(Arrays.asList(panelRow.getLong("id")));
        AttachmentRecoveryUtils.recover(param);
        assertTrue(exists(panelRow));
        assertFalse(exists(headRow));
        assertEquals("0", record(entryPk, entryRow).getString("status"));

        // With the field ids added, the same parameter restores everything, but the entry relation
        // is not recreated (382).
        param.setAttachmentPropIds(Arrays.asList(headRow.getLong("id"), entryRow.getLong("id")));
        AttachmentRecoveryUtils.recover(param);
        assertRestored(true, "2");
        assertEquals(0, relations(ENTRY_TABLE, "FENTRYID", entryPk, entryRow));
        panel().bindData(new BindingContext(view.getModel().getDataEntity()));
        List<Map<?, ?>> shown = (List<Map<?, ?>>) DemoBills.proxy(view).getEntryProperty("attachmentpanel", "data");
        // The restored panel row shows in the panel again with its original uid.
        assertEquals(panelRow.getString("fnumber"), shown.get(0).get("uid"));
        // Deleting the panel row again and repeating the same recovery does not bring it back,
        // since its record was already used.
        DeleteServiceHelper.delete("bos_attachment", new QFilter("id", "=", panelRow.getPkValue()).toArray());
        AttachmentRecoveryUtils.recover(param);
        assertFalse(exists(panelRow));
    }

    @Test
    void recoverByRecordIdsRestoresOnlyFilesThenEverythingWithRelations() {
        saveBill();
        deleteAll();
        // Saving after the deletions drops the header relation, which the full recovery below has
        // to recreate.
        FormHost.save(view);
        assertEquals(0, relations(HEAD_TABLE, "FID", pk, headRow));
        Set<Long> ids = new HashSet<>();
        records().forEach(r -> ids.add((Long) r.getPkValue()));

        // The flag true restores only files and service rows and sets status "1"; the later call
        // with false restores the rows and both relations and sets status "2".
        AttachmentRecoveryUtils.recover(ids, true);
        assertRestored(false, "1");
        AttachmentRecoveryUtils.recover(ids, false);
        assertRestored(true, "2");
        assertEquals(1, relations(HEAD_TABLE, "FID", pk, headRow));
        assertEquals(1, relations(ENTRY_TABLE, "FENTRYID", entryPk, entryRow));
    }
}
