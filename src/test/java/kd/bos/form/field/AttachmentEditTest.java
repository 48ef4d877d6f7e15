/*
 * Tests the server-side behaviour of AttachmentEdit in header, entry and card sub-entry fields:
 * upload through postBack, binding values, deletion with backup records, remove vetoes, mark and
 * rename, drag reordering, the entry upload dialog, download and preview counting, permissions and
 * mobile MD5 values. open builds a fresh demo form for each test and registers a
 * RecordingManagerService. Tests read that service's calls list and set its refuse field to make
 * operations fail. The helpers play the client side: upload calls beforeUpload and then postBack,
 * ids reads the stored attachment ids of a field cell, and stored loads the bd_attachment row for
 * a uid. reset restores the default service and grants all file permissions again.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.CardEntryAp;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.DefaultAttachmentManagerService;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.testkit.DemoBills;
import kd.bos.testkit.RecordingManagerService;
import kd.bos.web.actions.utils.FilePremissionUtil;

class AttachmentEditTest {
    /**
     * Never reset, so each opened form gets a distinct key (h7e1, h7e2, ...) and with it its own
     * metadata ids and table names, such as tk_h7e1_subatt.
     */
    private static int forms;
    /**
     * Holds a recorded calls list and a refuse message, which the tests read and set.
     */
    private final RecordingManagerService service = new RecordingManagerService();

    @AfterEach
    void reset() {
        // The service registration is global, and grantAll undoes the FilePremissionUtil.deny
        // calls some tests make.
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService());
        FilePremissionUtil.grantAll();
    }

    /** A demo bill (plus a card-entry sub-entry "subentry" with field "subatt"), one entry row, the test's manager service. */
    private IFormView open(boolean mobile, Consumer<FormMetadata> change) {
        // Pre-increment: the first form opened in the JVM gets key "h7e1".
        String key = "h7e" + ++forms;
        FormMetadata form = DemoBills.form(key);
        SubEntryEntity sub = new SubEntryEntity();
        sub.setId(key + "_sub");
        sub.setKey("subentry");
        // The sub-entry is parented to the element whose id is key + "_entry"; the card tests
        // address its rows with an entryentity row as parent row.
        sub.setParentId(key + "_entry");
        form.getEntityMetadata().addItem(sub);
        AttachmentField field = new AttachmentField();
        field.setId(key + "_subatt");
        field.setKey("subatt");
        field.setParentId(sub.getId());
        // A table per form key, so attachment relations of different forms never share rows.
        field.setTableName("tk_" + key + "_subatt");
        form.getEntityMetadata().addItem(field);
        CardEntryAp card = new CardEntryAp();
        card.setId(key + "_card");
        card.setKey("subcard");
        card.setEntryKey("subentry");
        form.addItem(card);
        // Runs after the sub-entry and card are added and before the view is built, so changes
        // such as maxAtmCount reach the opened form.
        change.accept(form);
        IFormView view = mobile ? FormHost.openMobileBill(form) : FormHost.openBill(form);
        // Gives entryentity a row 0 from the start; tests that add another row then work on row 1.
        view.getModel().createNewEntryRow("entryentity");
        // Registered after the view opens; from here on, manager-service calls land in
        // service.calls.
        ServiceFactory.register("IAttachmentManagerService", service);
        return view;
    }

    private IFormView open() {
        return open(false, f -> { });
    }

    private static AttachmentField field(FormMetadata form, String key) {
        return (AttachmentField) form.getEntityMetadata().getItems().stream().filter(i -> key.equals(i.getKey())).findFirst().get();
    }

    /** The client's upload: beforeUpload, then postBack with (copies of) the whole list. */
    @SafeVarargs
    private static void upload(IFormView view, String field, int row, int parentRow, Map<String, Object>... atts) {
        AttachmentEdit edit = view.getControl(field);
        edit.beforeUpload(new ArrayList<>(Arrays.asList(atts)));
        edit.postBack(post(atts), row, parentRow);
    }

    @SafeVarargs
    private static List<Map<String, Object>> post(Map<String, Object>... atts) {
        List<Map<String, Object>> list = new ArrayList<>();
        Arrays.stream(atts).forEach(att -> list.add(new HashMap<>(att)));
        return list;
    }

    /**
     * Collects fbasedataid_id of each attachment row in the field cell, in model order, so tests
     * can check both membership and order.
     */
    private static List<Object> ids(IFormView view, String field, int row, int parentRow) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : (DynamicObjectCollection) view.getModel().getValue(field, row, parentRow)) {
            ids.add(o.get("fbasedataid_id"));
        }
        return ids;
    }

    /**
     * Returns null when no bd_attachment row has the map's uid, which the tests use to check that
     * a file was never stored or was deleted.
     */
    private static DynamicObject stored(Map<String, Object> att) {
        return BusinessDataServiceHelper.loadSingle("bd_attachment", new QFilter("uid", "=", att.get("uid")).toArray());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> bind(IFormView view, String field, int row) {
        return (List<Map<String, Object>>) ((AttachmentEdit) view.getControl(field))
                .getBindingValue(new BindingContext(view.getModel().getDataEntity(), row));
    }

    /**
     * Builds a map from alternating key/value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException, and each key must be a String.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * A copy of the attachment with delete = true, which postBack handles as a removal.
     */
    private static Map<String, Object> deleted(Map<String, Object> att) {
        Map<String, Object> map = new HashMap<>(att);
        map.put("delete", true);
        return map;
    }

    @Test
    void uploadStoresFilesAndSetsIdsInOrderSkippingUnfinished() throws Exception {
        IFormView view = open();
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        Map<String, Object> b = DemoBills.clientAttachment("b.pdf", "bbb");
        Map<String, Object> c = DemoBills.clientAttachment("c.txt", "ccc");
        // An attachment still marked uploading is neither stored nor set on the field.
        c.put("status", "uploading");
        upload(view, "attfield", -1, -1, a, b, c);

        DynamicObject rowA = stored(a);
        // Ids follow the posted order a, b; c is skipped.
        assertEquals(List.of(rowA.getPkValue(), stored(b).getPkValue()), ids(view, "attfield", -1, -1));
        assertNull(stored(c));
        assertEquals("a.txt", view.getModel().getDataEntity().getDynamicObjectCollection("attfield").get(0)
                .getDynamicObject("fbasedataid").getString("name"));
        // storedPath turns the download URL kept in the row into the file-service path, where the
        // uploaded bytes "aaa" are read back.
        try (InputStream in = FileServiceFactory.getAttachmentFileService()
                .getInputStream(AttachmentServiceHelper.storedPath(rowA.getString("url")))) {
            assertEquals("aaa", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        String uploading = "UploadingAtt" + view.getPageId();
        // The uid of the unfinished attachment is kept in the page cache as a JSON array under
        // "UploadingAtt" + page id.
        assertEquals("[\"" + c.get("uid") + "\"]", view.getPageCache().get(uploading));

        c.put("status", "success");
        ((AttachmentEdit) view.getControl("attfield")).postBack(post(c, a, b), -1, -1);
        assertEquals(List.of(stored(c).getPkValue(), rowA.getPkValue(), stored(b).getPkValue()), ids(view, "attfield", -1, -1));
        assertEquals(1, QueryServiceHelper.query("bd_attachment", "id", new QFilter("uid", "=", a.get("uid")).toArray()).size());
        assertNull(view.getPageCache().get(uploading));
    }

    @Test
    void uploadInEntryRowAndCardSubEntryRow() {
        IFormView view = open();
        IDataModel model = view.getModel();
        // Adds entry row 1 next to the row from open; the sub-entry row created next is sub-row 0
        // under entry row 1.
        model.createNewEntryRow("entryentity");
        model.createNewEntryRow("subentry");
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        Map<String, Object> z = DemoBills.clientAttachment("z.txt", "zzz");
        upload(view, "entryatt", 0, -1, z);
        upload(view, "entryatt", 1, -1, a);
        Map<String, Object> b = DemoBills.clientAttachment("b.txt", "bbb");
        // rId and prId carry the instance ids of the target sub-entry row and its parent entry
        // row, which identify where b goes.
        b.put("rId", model.getEntryRowEntity("subentry", 0).getDataEntityState().getInstanceId());
        b.put("prId", model.getEntryRowEntity("entryentity", 1).getDataEntityState().getInstanceId());
        upload(view, "subatt", 0, 1, b);
        Map<String, Object> gone = DemoBills.clientAttachment("gone.txt", "g");
        // An rId that matches no sub-entry row: the attachment is not stored at all.
        gone.put("rId", -1L);
        gone.put("prId", b.get("prId"));
        upload(view, "subatt", 0, 1, gone);

        assertEquals(List.of(stored(z).getPkValue()), ids(view, "entryatt", 0, -1));
        assertEquals(List.of(stored(a).getPkValue()), ids(view, "entryatt", 1, -1));
        assertEquals(List.of(stored(b).getPkValue()), ids(view, "subatt", 0, 1));
        assertNull(stored(gone));
    }

    @Test
    void bindingValueGivesTheMapsTheClientRenders() {
        IFormView view = open();
        // An empty field binds to an empty list, and the recording service logs a numbered send
        // call for the field.
        assertEquals(List.of(), bind(view, "attfield", -1));
        assertEquals(List.of("send attfield 1"), service.calls);
        upload(view, "attfield", -1, -1, DemoBills.clientAttachment("a.txt", "aaa"), DemoBills.clientAttachment("b.zip", "bb"));
        FormHost.save(view);

        List<Map<String, Object>> maps = bind(view, "attfield", -1);
        Map<String, Object> a = maps.get(0);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(a.get("attPkId"), "bd_attachment");
        assertEquals("a.txt", a.get("name").toString());
        // Size is the byte count (3 for "aaa") and type is the extension without the dot.
        assertEquals(3L, ((Number) a.get("size")).longValue());
        assertEquals("txt", a.get("type"));
        assertEquals(row.getString("url"), a.get("url"));
        // The URL is a download.do link with an encoded path starting with "/"; the .txt file gets
        // a preview.do variant of it, while the .zip gets no previewurl.
        assertTrue(a.get("url").toString().contains("download.do?path=%2F"));
        assertEquals(row.getString("url").replace("download.do", "preview.do"), a.get("previewurl"));
        assertNull(maps.get(1).get("previewurl"));
        assertFalse(a.get("createtimestr").toString().isBlank());
        assertEquals("Administrator", a.get("creator").toString());
        assertEquals("", a.get("description").toString());
        // dragseq is the position of each attachment in the list: 0, 1.
        assertEquals(List.of(0, 1), List.of(a.get("dragseq"), maps.get(1).get("dragseq")));
        assertEquals("1111", a.get("visible"));
        assertEquals(String.valueOf(view.getModel().getDataEntity().getPkValue()), a.get("billPkId"));
        assertEquals("send attfield 2", service.calls.get(1));
        FilePremissionUtil.deny("2NJ6+I0X0CJ8");
        // With that permission denied, binding returns no attachments.
        assertEquals(List.of(), bind(view, "attfield", -1));
    }

    @Test
    void deleteGoesThroughModelOrRelationTableAndIsRecorded() {
        IFormView view = open();
        Map<String, Object> unsaved = DemoBills.clientAttachment("u.txt", "u");
        upload(view, "attfield", -1, -1, unsaved);
        ((AttachmentEdit) view.getControl("attfield")).postBack(new ArrayList<>(List.of(deleted(unsaved))), -1, -1);
        // Deleting an attachment that was never saved removes its stored row at once.
        assertNull(stored(unsaved));
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        Map<String, Object> b = DemoBills.clientAttachment("b.txt", "bbb");
        Map<String, Object> e = DemoBills.clientAttachment("e.txt", "eee");
        upload(view, "attfield", -1, -1, a, b);
        upload(view, "entryatt", 0, -1, e);
        FormHost.save(view);
        Object aId = stored(a).getPkValue();
        Object eId = stored(e).getPkValue();
        String billPk = String.valueOf(view.getModel().getDataEntity().getPkValue());
        AttachmentEdit header = view.getControl("attfield");

        // While the service refuses, the delete raises its message as an error notification and
        // the row stays.
        service.refuse = "kept";
        header.postBack(new ArrayList<>(List.of(deleted(a), b)), -1, -1);
        assertEquals(List.of("kept"), ((FormView) view).getNotifications("error"));
        assertNotNull(stored(a));
        service.refuse = null;

        header.postBack(new ArrayList<>(List.of(deleted(a), b)), -1, -1);
        assertNull(stored(a));
        assertEquals(List.of(stored(b).getPkValue()), ids(view, "attfield", -1, -1));
        // A successful delete leaves b as the only id and writes a backup record keyed by the bill
        // pk whose data_tag holds "id":<aId>.
        assertTrue(QueryServiceHelper.exists("bos_backup_data_record",
                new QFilter("billpkid", "=", billPk).and(new QFilter("data_tag", "like", "%\"id\":" + aId + ",%")).toArray()));

        ((AttachmentEdit) view.getControl("entryatt")).postBack(new ArrayList<>(List.of(deleted(e))), 0, -1);
        assertNull(stored(e));
        assertEquals(List.of(), ids(view, "entryatt", 0, -1));
        // Deleting in an entry row also clears the relation table tk_<entity>_entryatt; the query
        // yields -1 if no result row comes back, so 0 means the count was read and was zero.
        assertEquals(0, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM tk_" + view.getEntityId() + "_entryatt WHERE FBASEDATAID = ?",
                new Object[]{eId}, rs -> rs.next() ? rs.getInt(1) : -1));
        String entryPk = String.valueOf(view.getModel().getEntryRowEntity("entryentity", 0).getPkValue());
        // The backup record for an entry delete is keyed by the entry row's pk, not the bill's.
        assertTrue(QueryServiceHelper.exists("bos_backup_data_record", new QFilter("billpkid", "=", entryPk).toArray()));
    }

    @Test
    void beforeRemoveAnswersHeaderOrGridWithVeto() {
        IFormView view = open();
        ClientViewProxy proxy = DemoBills.proxy(view);
        for (String field : List.of("attfield", "entryatt")) {
            ((AttachmentEdit) view.getControl(field)).addBeforeRemoveListener(evt -> {
                // The listener vetoes only uid "u1" but sets the message for every uid.
                evt.setCancel("u1".equals(evt.getAttachemnt().get("uid")));
                evt.setMsg("locked");
            });
        }
        ((AttachmentEdit) view.getControl("attfield")).beforeRemove(map("uid", "u1"));
        // For the header field, the reply goes to the field itself with canRemove false and the
        // message.
        assertEquals(map("canRemove", false, "uid", "u1", "msg", "locked"), proxy.getInvocations("attfield", "beforeRemove").get(0)[0]);

        view.getModel().createNewEntryRow("entryentity");
        ((AttachmentEdit) view.getControl("entryatt")).beforeRemove(map("uid", "u2"));
        // For an entry field, the reply goes to the grid "entrygrid" with the current row index
        // (1, the newly created row) and the field key as tileAttField; this allowed removal
        // carries no msg key.
        assertEquals(map("canRemove", true, "uid", "u2", "rowIndex", 1, "tileAttField", "entryatt"),
                proxy.getInvocations("entrygrid", "beforeRemove").get(0)[0]);
    }

    @Test
    void markAndRenameChangeStoredRowAndValue() {
        IFormView view = open();
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        upload(view, "attfield", -1, -1, a);
        AttachmentEdit edit = view.getControl("attfield");
        DynamicObject att = view.getModel().getDataEntity().getDynamicObjectCollection("attfield").get(0).getDynamicObject("fbasedataid");

        // mark writes the content as description both to the stored row and to the attachment
        // object in the model, then refreshes the field view.
        edit.mark(map("uid", a.get("uid"), "content", "note", "attPkId", att.getPkValue()));
        assertEquals("note", stored(a).getString("description"));
        assertEquals("note", att.getString("description"));
        edit.rename(map("uid", a.get("uid"), "content", "new.txt"));
        assertEquals("new.txt", stored(a).getString("name"));
        assertEquals("new.txt", att.getString("name"));
        assertEquals(List.of("attfield", "attfield"), ((FormView) view).getUpdatedViews());

        // A name containing ":" is rejected with one tip notification.
        edit.rename((String) a.get("uid"), "x:y.txt");
        assertEquals(1, ((FormView) view).getNotifications("tip").size());
        // A rename that changes the extension is refused, so the name stays new.txt.
        edit.rename((String) a.get("uid"), "new.pdf");
        assertEquals("new.txt", stored(a).getString("name"));
        edit.rename((String) a.get("uid"), "n".repeat(300) + ".txt");
        // A long name is cut so the whole name is 255 characters: 251 "n" plus ".txt".
        assertEquals("n".repeat(251) + ".txt", stored(a).getString("name"));
    }

    @Test
    void reorderSetsNewOrderOnlyWithDragEnabled() {
        IFormView view = open();
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "a");
        Map<String, Object> b = DemoBills.clientAttachment("b.txt", "b");
        Map<String, Object> c = DemoBills.clientAttachment("c.txt", "c");
        upload(view, "attfield", -1, -1, a, b, c);
        List<Object> before = ids(view, "attfield", -1, -1);
        AttachmentEdit edit = view.getControl("attfield");
        // Without the dragAtm custom parameter, afterReOrder leaves the order unchanged.
        edit.afterReOrder(map("startIndex", 0, "destinationIndex", 3));
        assertEquals(before, ids(view, "attfield", -1, -1));

        view.getFormShowParameter().setCustomParam("dragAtm", true);
        edit.afterReOrder(map("startIndex", 0, "destinationIndex", 3));
        // [a, b, c] with start 0 and destination 3: a moves to the end, giving [b, c, a]; start 2
        // and destination 1 then gives [b, a, c].
        assertEquals(List.of(before.get(1), before.get(2), before.get(0)), ids(view, "attfield", -1, -1));
        edit.afterReOrder(map("startIndex", 2, "destinationIndex", 1));
        assertEquals(List.of(before.get(1), before.get(0), before.get(2)), ids(view, "attfield", -1, -1));

        // entry rows: the row named by curEntryRow is reordered, not the focused one
        view.getModel().createNewEntryRow("entryentity");
        upload(view, "entryatt", 0, -1, DemoBills.clientAttachment("d.txt", "d"), DemoBills.clientAttachment("e.txt", "e"));
        upload(view, "entryatt", 1, -1, DemoBills.clientAttachment("f.txt", "f"), DemoBills.clientAttachment("g.txt", "g"),
                DemoBills.clientAttachment("h.txt", "h"));
        List<Object> row0 = ids(view, "entryatt", 0, -1);
        List<Object> row1 = ids(view, "entryatt", 1, -1);
        view.getModel().setEntryCurrentRowIndex("entryentity", 0);
        AttachmentEdit entry = view.getControl("entryatt");
        // curEntryRow picks the row even while row 0 has focus: row 1 [f, g, h] with 2 to 0
        // becomes [h, f, g], and row 0 [d, e] with 1 to 0 becomes [e, d].
        entry.afterReOrder(map("startIndex", 2, "destinationIndex", 0, "curEntryRow", 1));
        entry.afterReOrder(map("startIndex", 1, "destinationIndex", 0, "curEntryRow", 0));
        assertEquals(List.of(row0.get(1), row0.get(0)), ids(view, "entryatt", 0, -1));
        assertEquals(List.of(row1.get(2), row1.get(0), row1.get(1)), ids(view, "entryatt", 1, -1));
    }

    @Test
    void entryUploadDialogCarriesRowAndSetsRowOnClose() {
        IFormView view = open(false, f -> {
            // Changed before the view is built, so these limits are passed to the upload dialog as
            // parameters.
            field(f, "entryatt").setMaxAtmCount(5);
            field(f, "entryatt").setExtendName("txt,pdf");
        });
        view.getModel().createNewEntryRow("entryentity");
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        Map<String, Object> b = DemoBills.clientAttachment("b.txt", "bbb");
        upload(view, "entryatt", 1, -1, a);
        upload(view, "attfield", -1, -1, b);
        FormHost.save(view);
        AttachmentEdit edit = view.getControl("entryatt");

        edit.openEntryUploadView(1);
        FormShowParameter shown = ((FormView) view).getShownForms().get(0);
        assertEquals("bos_entryattach_upload", shown.getFormId());
        Map<String, Object> p = shown.getCustomParams();
        // "v" holds the current ids of entry row 1 and "r" the row index; the bill pk and the
        // entry row pk identify where the dialog's changes belong.
        assertEquals(List.of(stored(a).getPkValue()), p.get("v"));
        assertEquals(List.of(1, 5, "txt,pdf", view.getEntityId(), "tk_" + view.getEntityId() + "_entryatt"),
                List.of(p.get("r"), p.get("maxAtmCount"), p.get("extendName"), p.get("logEntityNum"), p.get("tableName")));
        assertEquals(String.valueOf(view.getModel().getDataEntity().getPkValue()), p.get("billPkId"));
        assertEquals(view.getModel().getEntryRowEntity("entryentity", 1).getPkValue(), p.get("billentrypkid"));

        Object bId = stored(b).getPkValue();
        // With isChanged false, closing leaves the row's value as it was.
        FormHost.closeForm(view, shown, map("isChanged", false, "r", 1, "k", "entryatt", "data", List.of(bId)));
        assertEquals(List.of(stored(a).getPkValue()), ids(view, "entryatt", 1, -1));
        // With isChanged true, row 1 is set to the returned ids (here b's, taken from the header)
        // and row 0 stays empty.
        FormHost.closeForm(view, shown, map("isChanged", true, "r", 1, "k", "entryatt", "data", List.of(bId)));
        assertEquals(List.of(bId), ids(view, "entryatt", 1, -1));
        assertEquals(List.of(), ids(view, "entryatt", 0, -1));
    }

    @Test
    void downloadPreviewPermissionAndLinks() {
        IFormView view = open();
        Map<String, Object> a = DemoBills.clientAttachment("a.txt", "aaa");
        Map<String, Object> b = DemoBills.clientAttachment("b.txt", "bbb");
        upload(view, "attfield", -1, -1, a, b);
        AttachmentEdit edit = view.getControl("attfield");
        ClientViewProxy proxy = DemoBills.proxy(view);
        List<Object> seen = new ArrayList<>();
        edit.addDownloadListener(new AttachmentDownloadListener() {
            public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
                // The download event carries a map keyed by attachment pk.
                seen.add(((Map<?, ?>) evt.getTargetAttachments()).keySet());
            }
        });
        edit.addPreviewListener(new AttachmentPreviewListener() {
            public void attachmentAfterPreview(AttachmentPreviewEvent evt) {
                seen.add("preview " + ((Map<?, ?>) evt.getTargetAttachments()).size());
            }
        });

        // Each count call fires the matching listener and logs the operation with the file names;
        // after the deny, the download call reaches neither the listener nor the service.
        edit.attachOperationCount(map("operationType", "download", "uid", List.of(a.get("uid"), b.get("uid"))));
        edit.attachOperationCount(map("operationType", "preview", "uid", List.of(b.get("uid"))));
        FilePremissionUtil.deny("2NJ5XVVCMBCL");
        edit.attachOperationCount(map("operationType", "download", "uid", List.of(a.get("uid"))));
        assertEquals(List.of(Set.of(stored(a).getPkValue(), stored(b).getPkValue()), "preview 1"), seen);
        assertEquals(List.of("Download [a.txt, b.txt]", "PreView [b.txt]"), service.calls);

        edit.permissionQuery(map("permissionType", "download", "uid", "u"));
        // The permission denied just before is still in force, so the reply reports
        // downloadPermission false for the given uid.
        assertEquals(map("uid", "u", "downloadPermission", false), proxy.getInvocations("attfield", "setAttachmentPermission").get(0)[0]);

        // The new tab gets the attachments as rows in sortedUids order (b, a), the active index,
        // and download false because the permission is still denied.
        edit.previewByNewTab(map("activedIndex", 1, "sortedUids", new ArrayList<>(List.of(b.get("uid"), a.get("uid"))), "requestParams", map()));
        FormShowParameter tab = ((FormView) view).getShownForms().get(0);
        List<?> data = (List<?>) tab.getCustomParam("attachmentData");
        assertEquals(List.of(b.get("uid"), a.get("uid")), List.of(((DynamicObject) data.get(0)).get("uid"), ((DynamicObject) data.get(1)).get("uid")));
        assertEquals(List.of(1, false), List.of(tab.getCustomParam("activedIndex"), tab.getCustomParam("download")));

        String url = stored(a).getString("url");
        edit.getDisposableUrl(map("url", url, "uid", a.get("uid")));
        Map<?, ?> link = (Map<?, ?>) proxy.getInvocations("attfield", "setDisposableUrl").get(0)[0];
        assertEquals(a.get("uid"), link.get("uid"));
        // The disposable link is the stored URL with an extra parameter appended after "&".
        assertTrue(link.get("url").toString().startsWith(url + "&") && !url.equals(link.get("url")));
    }

    @Test
    void mobileMapsCarryMd5() {
        IFormView view = open(true, f -> { });
        upload(view, "attfield", -1, -1, DemoBills.clientAttachment("a.txt", "aaa"));
        // On a mobile bill, each bound map also carries the MD5 hex digest of the file content.
        assertEquals(DigestUtils.md5Hex("aaa"), bind(view, "attfield", -1).get(0).get("md5"));
    }
}
