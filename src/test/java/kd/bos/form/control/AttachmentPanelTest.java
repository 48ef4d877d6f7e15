/*
 * Exercises AttachmentPanel on generated single-panel bill forms. The flows covered are upload
 * into a page-cache temp list, storing bos_attachment rows and files when the host saves, binding
 * stored data to the client, removing, marking, renaming, drag reordering, download and preview
 * reporting, permission checks and custom buttons. Each test opens a fresh form type through open,
 * so rows from earlier tests, which are filtered by fbilltype, never match. Client output is read
 * from the ClientViewProxy recordings, stored state from bos_attachment, and unsaved state from
 * the TampAttCache page-cache entry. reset restores the default manager service, grants all file
 * permissions and clears the preview settings that single tests change.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.DefaultAttachmentManagerService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.testkit.DemoBills;
import kd.bos.testkit.RecordingManagerService;
import kd.bos.web.actions.utils.FilePremissionUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
class AttachmentPanelTest {
    private static final String KEY = "attachmentpanel";
    // A static counter that gives each opened form a distinct name, tk_panel0, tk_panel1 and so
    // on, across the whole test class.
    private static int seq;
    private String form;
    private FormView view;
    private AttachmentPanel panel;
    private ClientViewProxy proxy;

    @AfterEach
    void reset() {
        ServiceFactory.register("IAttachmentManagerService", new DefaultAttachmentManagerService());
        FilePremissionUtil.grantAll();
        SystemParamServiceHelper.setCustomParameter("yzjpreview", null);
        System.clearProperty("attachment.extension.download.url");
    }

    private void open(boolean mobile, boolean drag, boolean collapse) {
        form = "tk_panel" + seq++;
        FormMetadata metadata = DemoBills.form(form);
        // This assumes the panel's AttachmentPanelAp is the first item of the generated metadata.
        // Drag and collapse must be set on it before the form is opened.
        AttachmentPanelAp ap = (AttachmentPanelAp) metadata.getItems().get(0);
        ap.setDragAtm(drag);
        ap.setDefaultCollapse(collapse);
        // mobile picks a mobile or desktop host for the same metadata. The proxy and panel fields
        // are refreshed, so a second open inside one test starts clean.
        view = (FormView) (mobile ? FormHost.openMobileBill(metadata) : FormHost.openBill(metadata));
        proxy = view.getClientViewProxy();
        panel = view.getControl(KEY);
    }

    // Runs the client's three-step sequence beforeUpload, upload, uploadResult. Each file's
    // content is "content of " plus its name, so a.txt is 16 bytes.
    private List<Map<String, Object>> upload(String... names) {
        List<Map<String, Object>> atts = new ArrayList<>();
        for (String name : names) {
            atts.add(DemoBills.clientAttachment(name, "content of " + name));
        }
        panel.beforeUpload(atts);
        panel.upload(atts);
        panel.uploadResult(atts);
        return atts;
    }

    /** Saves the bill, binds the panel and returns the data sent to the client. */
    private List<Map<String, Object>> saveAndBind() {
        FormHost.save(view);
        panel.bindData(new BindingContext(view.getModel().getDataEntity()));
        return (List<Map<String, Object>>) proxy.getEntryProperty(KEY, "data");
    }

    // Returns the first argument of the most recent call of the given client method on the panel,
    // or null if there was none.
    private Object last(String method) {
        List<Object[]> calls = proxy.getInvocations(KEY, method);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1)[0];
    }

    // Unsaved attachments are held as JSON under TampAttCache plus the page id, as a map keyed by
    // panel key. A missing entry means an empty list.
    private List<Map<String, Object>> temp() {
        String json = view.getPageCache().get("TampAttCache" + view.getPageId());
        return json == null ? new ArrayList<>() : (List) SerializationUtils.fromJsonString(json, Map.class).get(KEY);
    }

    // Looks up a stored row by this form's bill type and the attachment uid; it is null while the
    // attachment exists only in temp.
    private DynamicObject row(Object uid) {
        return BusinessDataServiceHelper.loadSingle("bos_attachment", "fnumber,ffileid,fattachmentname,fdescription,dragseq,finterid",
                new QFilter("fbilltype", "=", form).and(new QFilter("fnumber", "=", uid)).toArray());
    }

    private Object count() {
        // attcount is the model field in which the panel keeps its attachment count.
        return view.getModel().getValue("attcount");
    }

    // Builds a mutable map from alternating keys and values, for example map("uid", u) gives
    // {uid=u}.
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void bindDataSendsStoredAttachmentsCollapseAndCount() {
        open(false, false, true);
        // Binding an empty new bill with collapse on by default sends setCollapse true and a count
        // of 0.
        panel.bindData(new BindingContext(view.getModel().getDataEntity()));
        assertEquals(true, last("setCollapse"));
        assertEquals(0, count());
        Object uid = upload("a.txt", "b.zip").get(0).get("uid");
        List<Map<String, Object>> data = saveAndBind();
        // Once stored attachments exist, binding sends false despite the collapsed default.
        assertEquals(false, last("setCollapse"));
        assertEquals(2, count());
        // The order of the bound data is not fixed, so the two entries are picked by name.
        Map<String, Object> a = data.get(0).get("name").equals("a.txt") ? data.get(0) : data.get(1);
        Map<String, Object> b = data.get(0) == a ? data.get(1) : data.get(0);
        assertEquals(uid, a.get("uid"));
        assertEquals("txt", a.get("type"));
        // The size is 16 because "content of a.txt" has 16 bytes.
        assertEquals(16L, ((Number) a.get("size")).longValue());
        assertTrue(a.get("url").toString().contains("/attachment/download.do?path="), a.toString());
        assertTrue(a.get("previewurl").toString().contains("/attachment/preview.do?path="), a.toString());
        // The zip entry gets no preview URL, while the txt entry does.
        assertNull(b.get("previewurl"));
        assertEquals("1111", a.get("visible"));
        assertNotNull(a.get("createtimestr"));
    }

    @Test
    void uploadToNewBillKeepsTempUntilHostSaveStoresRowsAndFiles() throws Exception {
        open(false, false, false);
        // On an unsaved bill, the upload lives only in the temp cache, yet the count already
        // includes it.
        Object uid = upload("a.txt").get(0).get("uid");
        assertEquals(uid, temp().get(0).get("uid"));
        assertEquals(1, count());
        Map<String, Object> sent = ((List<Map<String, Object>>) last("addAttachment")).get(0);
        assertEquals("txt", sent.get("type"));
        assertTrue(sent.get("previewurl").toString().contains("isFromCache=true"));
        // A temporary attachment is downloaded through the tempfile service rather than the
        // attachment service.
        assertTrue(sent.get("downloadFilePath").toString().startsWith("tempfile/download.do?configKey"));
        // The UploadingAtt entry is gone once uploadResult has finished.
        assertNull(view.getPageCache().get("UploadingAtt" + view.getPageId()));
        assertNull(row(uid));

        List<Map<String, Object>> data = saveAndBind();
        DynamicObject row = row(uid);
        // Saving writes the row with finterid set to the new bill key and copies the bytes into
        // the attachment file service.
        assertEquals(view.getModel().getDataEntity().getPkValue().toString(), row.getString("finterid"));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(row.getString("ffileid"))) {
            assertEquals("content of a.txt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(uid, data.get(0).get("uid"));
    }

    @Test
    void uploadToSavedBillCountsSavedPlusTemp() {
        open(false, false, false);
        upload("a.txt");
        FormHost.save(view);
        Object uid = upload("b.txt").get(0).get("uid");
        // The count of 2 is one stored row plus one temp entry.
        assertEquals(2, count());
        assertEquals(1, temp().size());
        FormHost.save(view);
        // The second save stores the temp attachment under the same bill key.
        assertEquals(view.getModel().getDataEntity().getPkValue().toString(), row(uid).getString("finterid"));
    }

    @Test
    void cancelledUploadsTellTheClientAndStoreNothing() {
        open(false, false, false);
        // The listener cancels every source attachment with a message. beforeUpload then sends
        // their uids in cancelUploadAttachment and shows the message as a tip.
        panel.addBeforeUploadListener(e -> {
            e.setCancel(true);
            e.setMsg("no pdf");
            e.getCancelAttachments().addAll(e.getSourceAttachments());
        });
        Map<String, Object> pdf = DemoBills.clientAttachment("a.pdf", "x");
        panel.beforeUpload(new ArrayList<>(List.of(pdf)));
        assertEquals(List.of(pdf.get("uid")), last("cancelUploadAttachment"));
        assertEquals(List.of("no pdf"), view.getNotifications("tip"));

        // A fresh form has no before-upload listener, so this case reaches the upload stage.
        open(false, false, false);
        panel.addUploadListener(new UploadListener() {
            @Override
            public void upload(UploadEvent e) {
                e.setCancel(true);
            }
        });
        List<Map<String, Object>> atts = new ArrayList<>(List.of(DemoBills.clientAttachment("b.txt", "y")));
        panel.beforeUpload(atts);
        panel.upload(atts);
        // Cancelling at the upload stage also sends cancelUploadAttachment but shows the panel's
        // own fixed tip. It leaves no UploadingAtt entry and no temp entry, sends no
        // addAttachment, and the save stores nothing.
        assertEquals(List.of(atts.get(0).get("uid")), last("cancelUploadAttachment"));
        assertEquals(List.of("系统不允许上传该文件，请联系管理员处理。"), view.getNotifications("tip"));
        assertNull(view.getPageCache().get("UploadingAtt" + view.getPageId()));
        assertTrue(temp().isEmpty());
        assertNull(last("addAttachment"));
        FormHost.save(view);
        assertNull(row(atts.get(0).get("uid")));
    }

    @Test
    void removeAsksListenersThenDropsTempOrStoredAttachment() {
        open(false, false, false);
        upload("a.txt");
        Map<String, Object> stored = saveAndBind().get(0);
        Map<String, Object> tmp = upload("b.txt").get(0);
        // The listener refuses only a.txt but sets a message for both.
        panel.addBeforeRemoveListener(e -> {
            e.setCancel("a.txt".equals(e.getAttachemnt().get("name")));
            e.setMsg("kept");
        });
        panel.beforeRemove(stored);
        assertEquals(map("canRemove", false, "uid", stored.get("uid"), "msg", "kept"), last("beforeRemove"));
        panel.beforeRemove(tmp);
        // The accepting reply has no msg key, even though the listener set one.
        assertEquals(map("canRemove", true, "uid", tmp.get("uid")), last("beforeRemove"));

        // Removing a temp attachment drops it from the temp list and deletes its file from the
        // temp file cache, so the count falls to 1.
        panel.remove(tmp);
        assertTrue(temp().isEmpty());
        assertFalse(CacheFactory.getCommonCacheFactory().getTempFileCache().exists(tmp.get("url").toString()));
        assertEquals(map("remove", true, "uid", tmp.get("uid")), last("removeAttachment"));
        assertEquals(1, count());

        String pk = view.getModel().getDataEntity().getPkValue().toString();
        // Removing a stored attachment deletes its row and leaves a bos_backup_data_record keyed
        // by the bill's primary key.
        panel.remove(stored);
        assertNull(row(stored.get("uid")));
        assertNotNull(BusinessDataServiceHelper.loadSingle("bos_backup_data_record", new QFilter("billpkid", "=", pk).toArray()));
        assertEquals(stored.get("uid"), ((Map) last("removeAttachment")).get("uid"));
        assertEquals(0, count());
    }

    @Test
    void markAndRenameTempAndStoredAttachments() {
        open(false, false, false);
        upload("a.txt");
        Map<String, Object> stored = saveAndBind().get(0);
        Object ua = stored.get("uid");
        Object ub = upload("b.txt").get(0).get("uid");
        // Marking with attPkId writes fdescription on the stored row and echoes attPkId back as a
        // string.
        panel.mark(map("uid", ua, "content", "note", "attPkId", stored.get("attPkId")));
        assertEquals("note", row(ua).getString("fdescription"));
        assertEquals(map("uid", ua, "description", "note", "attPkId", stored.get("attPkId").toString()), last("mark"));
        // For a temp uid the two-argument mark only updates the description in the temp cache.
        panel.mark(ub.toString(), "draft");
        assertEquals("draft", temp().get(0).get("description"));

        panel.rename(ua.toString(), "c.txt");
        assertEquals("c.txt", row(ua).getString("fattachmentname"));
        assertEquals("c.txt", ((Map) last("rename")).get("name"));
        panel.rename(ub.toString(), "d.txt");
        assertEquals("d.txt", temp().get(0).get("name"));

        // The current number of renames is recorded so the invalid attempts below can be shown to
        // send nothing.
        int renames = proxy.getInvocations(KEY, "rename").size();
        // A name containing a colon is refused with a tip.
        panel.rename(ua.toString(), "x:y.txt");
        assertEquals(List.of("文件名不能包含下列任何字符：:。"), view.getNotifications("tip"));
        // Changing the extension from txt to pdf is also refused: no rename is sent and the row
        // keeps c.txt.
        panel.rename(ua.toString(), "c.pdf");
        assertEquals(renames, proxy.getInvocations(KEY, "rename").size());
        assertEquals("c.txt", row(ua).getString("fattachmentname"));
        // A 300-character base name is cut to 251 characters before ".txt", giving a 255-character
        // name.
        panel.rename(ua.toString(), "n".repeat(300) + ".txt");
        assertEquals("n".repeat(251) + ".txt", row(ua).getString("fattachmentname"));
    }

    @Test
    void reorderWritesDragSeqOfStoredRowsAndTempCache() {
        // Drag ordering is switched on in the metadata for this form.
        open(false, true, false);
        List<Map<String, Object>> saved = upload("a.txt", "b.txt");
        FormHost.save(view);
        Object ua = saved.get(0).get("uid");
        Object ub = saved.get(1).get("uid");
        Object uc = upload("c.txt").get(0).get("uid");
        // sortList gives the full order, so c, b and a get dragseq 0, 1 and 2. The temp entry is
        // written in the cache and the stored ones in their rows.
        panel.afterReOrder(map("sortList", List.of(uc, ub, ua)));
        assertEquals(List.of(0, 1, 2), List.of(temp().get(0).get("dragseq"), row(ub).getInt("dragseq"), row(ua).getInt("dragseq")));
        // From the order c, b, a, startIndex 0 and destinationIndex 2 give b 0, c 1 and a 2.
        panel.afterReOrder(map("startIndex", 0, "destinationIndex", 2));
        assertEquals(List.of(1, 0, 2), List.of(temp().get(0).get("dragseq"), row(ub).getInt("dragseq"), row(ua).getInt("dragseq")));
        // Then startIndex 2 and destinationIndex 0 move a to the front, giving a, b, c.
        panel.afterReOrder(map("startIndex", 2, "destinationIndex", 0));
        assertEquals(List.of(2, 1, 0), List.of(temp().get(0).get("dragseq"), row(ub).getInt("dragseq"), row(ua).getInt("dragseq")));

        // a temporary attachment on a saved bill comes after the stored ones, also after the host's save
        open(false, true, false);
        upload("one.txt", "two.txt", "three.txt");
        FormHost.save(view);
        upload("four.txt");
        // four.txt moves from index 3 to the front. five.txt, uploaded afterwards, ends up last in
        // the bound order.
        panel.afterReOrder(map("startIndex", 3, "destinationIndex", 0));
        upload("five.txt");
        List<Object> names = new ArrayList<>();
        saveAndBind().forEach(att -> names.add(att.get("name")));
        assertEquals(List.of("four.txt", "one.txt", "two.txt", "three.txt", "five.txt"), names);
    }

    @Test
    void downloadAndPreviewFireListenersTipMissingFilesAndReport() {
        open(false, false, false);
        upload("a.txt", "b.txt");
        List<Map<String, Object>> data = saveAndBind();
        RecordingManagerService manager = new RecordingManagerService();
        ServiceFactory.register("IAttachmentManagerService", manager);
        Map<String, Object> b = data.get(0).get("name").equals("b.txt") ? data.get(0) : data.get(1);
        // b.txt's stored file is deleted while its row stays, so it counts as missing.
        FileServiceFactory.getAttachmentFileService().delete(row(b.get("uid")).getString("ffileid"));
        List<Object> got = new ArrayList<>();
        panel.addDownloadListener(new AttachmentDownloadListener() {
            @Override
            public void attachmentAfterDownload(AttachmentDownLoadEvent evt) {
                got.add(evt.getTargetAttachments());
            }
        });
        panel.addPreviewListener(new AttachmentPreviewListener() {
            @Override
            public void attachmentAfterPreview(AttachmentPreviewEvent evt) {
                got.add(evt.getTargetAttachments());
            }
        });
        // Downloading both attachments fires the listener once with both targets and shows a tip
        // naming the missing b.txt.
        panel.attachOperationCount(map("operationType", "download", "uid", List.of(data.get(0).get("uid"), data.get(1).get("uid"))));
        assertEquals(2, ((List) got.get(0)).size());
        assertEquals(List.of("附件[b.txt]已不存在"), view.getNotifications("tip"));
        panel.attachOperationCount(map("operationType", "preview", "uid", List.of(b.get("uid"))));
        assertEquals(b.get("uid"), ((List<Map>) got.get(1)).get(0).get("uid"));
        // The recording manager saw two reports, the second one being the preview of b.txt.
        assertEquals(2, manager.calls.size());
        assertEquals("PreView [b.txt]", manager.calls.get(1));
    }

    @Test
    void permissionQueryNewTabPreviewAndDisposableUrl() {
        open(false, false, false);
        List<Map<String, Object>> data = new ArrayList<>(upload("a.txt"));
        Object uid = data.get(0).get("uid");
        // With the permission item passed to deny refused, a preview permission query answers
        // false for this uid.
        FilePremissionUtil.deny("2NJ5VA7D2ONF");
        panel.permissionQuery(map("permissionType", "preview", "uid", uid));
        assertEquals(map("uid", uid, "previewPermission", false), last("setAttachmentPermission"));

        // Preview in a new tab opens attachment_preview_newtab and passes the very same data list
        // and the active index.
        panel.previewByNewTab(map("activedIndex", 0, "panelData", data, "requestParams", map()));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("attachment_preview_newtab", shown.getFormId());
        assertSame(data, shown.getCustomParam("attachmentData"));
        assertEquals(0, shown.getCustomParam("activedIndex"));

        // A one-time URL is the given link with a kdedcba token appended.
        panel.getDisposableUrl(map("uid", uid, "url", "http://h/attachment/download.do?path=%2Fx.txt"));
        Map<String, Object> sent = (Map) last("setDisposableUrl");
        assertEquals(uid, sent.get("uid"));
        assertTrue(sent.get("url").toString().startsWith("http://h/attachment/download.do?path=%2Fx.txt&kdedcba="));
    }

    @Test
    void customButtonsReachClientAndListenerAndCollapseSettings() {
        open(false, false, false);
        List<AttachBtnOption> buttons = List.of(new AttachBtnOption("sign", "Sign"));
        panel.addAttachOperaBtn(buttons);
        // The button list reaches the client as the same object, not a copy.
        assertSame(buttons, last("addAttachOperaBtn"));
        List<Object> got = new ArrayList<>();
        panel.addOperaClickListener(new AttachmentOperaClickListener() {
            @Override
            public void attachmentOperaClick(AttachmentOperaClickEvent e) {
                got.add(e.getOperaKey());
                got.add(e.getAttachmentInfo());
            }
        });
        Map<String, Object> args = map("uid", "u1");
        // A click delivers the operaKey and the args map to the opera-click listener.
        panel.attachOperaClick(map("operaKey", "sign", "args", args));
        assertEquals(List.of("sign", args), got);
        panel.setCollapse(true);
        assertEquals(true, last("setCollapse"));
        panel.setCollapseable(false);
        // setCollapseable is written into the control's metadata.
        assertEquals(false, view.getControlMetadata(KEY).get("collapsible"));
    }

    @Test
    void refusingManagerServiceBlocksRemoveMarkAndRename() {
        open(false, false, false);
        upload("a.txt");
        Map<String, Object> stored = saveAndBind().get(0);
        RecordingManagerService manager = new RecordingManagerService();
        // With a refusal message set, the manager service blocks each operation.
        manager.refuse = "locked";
        ServiceFactory.register("IAttachmentManagerService", manager);
        panel.remove(stored);
        panel.mark(stored.get("uid").toString(), "note");
        panel.rename(stored.get("uid").toString(), "c.txt");
        // Each of remove, mark and rename shows the message as an error. The row stays unchanged,
        // nothing goes to the client and the manager records no calls.
        assertEquals(List.of("locked", "locked", "locked"), view.getNotifications("error"));
        DynamicObject row = row(stored.get("uid"));
        assertEquals("a.txt", row.getString("fattachmentname"));
        assertNull(row.getString("fdescription"));
        assertNull(last("removeAttachment"));
        assertNull(last("mark"));
        assertNull(last("rename"));
        assertTrue(manager.calls.isEmpty());
    }

    @Test
    void deniedPermissionsStopRemoveAndBinding() {
        open(false, false, false);
        upload("a.txt");
        Map<String, Object> stored = saveAndBind().get(0);
        // With both permission items denied, beforeRemove and remove each show a tip and send
        // nothing, and the row survives.
        FilePremissionUtil.deny("2NJ5YJOIS+MJ");
        FilePremissionUtil.deny("2NJ6+I0X0CJ8");
        panel.beforeRemove(stored);
        panel.remove(stored);
        panel.bindData(new BindingContext(view.getModel().getDataEntity()));
        assertNotNull(row(stored.get("uid")));
        assertEquals(2, view.getNotifications("tip").size());
        assertNull(last("beforeRemove"));
        assertNull(last("removeAttachment"));
        // The only setCollapse comes from the earlier saveAndBind, so the denied bind sends none.
        assertEquals(1, proxy.getInvocations(KEY, "setCollapse").size());
    }

    @Test
    void mobileBindAddsMd5MobileUrlAndYzjPreviewFlag() {
        // The extension download URL must be set before the form opens for the mobile bind to use
        // it.
        System.setProperty("attachment.extension.download.url", "http://ext/dl");
        SystemParamServiceHelper.setCustomParameter("yzjpreview", "true");
        open(true, false, false);
        upload("a.txt");
        Map<String, Object> a = saveAndBind().get(0);
        // A mobile bind adds the file's MD5, a URL based on the extension address and a preview
        // URL marked isMobClient.
        assertEquals(DigestUtils.md5Hex("content of a.txt"), a.get("md5"));
        assertTrue(a.get("url").toString().startsWith("http://ext/dl?path="), a.toString());
        assertTrue(a.get("previewurl").toString().endsWith("&isMobClient=true"), a.toString());
    }
}
