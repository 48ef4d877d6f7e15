/*
 * Tests two AttachmentEdit flows on demo bills: an encrypted download of all attachments of a
 * saved bill, and a mobile upload whose attachments are appended to the field. fieldWith stands in
 * for the client's upload into the header field by calling beforeUpload and then postBack. Both
 * tests change global parameters, and reset clears them after each test.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AttachEncrypt;
import kd.bos.form.BindingContext;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.SystemParamUtil;
import kd.bos.testkit.DemoBills;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

class AttachmentEditEncryptTest {

    @AfterEach
    void reset() {
        // Clears the per-bill encrypt switch and the cached system parameters so a later test
        // starts from the defaults.
        SystemParamUtil.setBillParam("h11_fenc", "checkdownloadencrypt", null);
        SystemParamServiceHelper.clear();
    }

    /**
     * Row -1 and parent row -1 address the header field "attfield"; each name becomes a client
     * attachment whose content is "bytes of " + name.
     */
    private static AttachmentEdit fieldWith(FormView view, String... names) {
        AttachmentEdit edit = view.getControl("attfield");
        List<Map<String, Object>> atts = new ArrayList<>();
        for (String name : names) {
            atts.add(DemoBills.clientAttachment(name, "bytes of " + name));
        }
        edit.beforeUpload(atts);
        edit.postBack(atts, -1, -1);
        return edit;
    }

    @Test
    void encryptedDownloadOfAllAttachments() throws Exception {
        // Turned on before the bill opens, so binding the field sends an AttachEncrypt page config
        // carrying the page id.
        SystemParamUtil.setBillParam("h11_fenc", "checkdownloadencrypt", true);
        FormView view = (FormView) DemoBills.open("h11_fenc");
        AttachmentEdit edit = fieldWith(view, "a.txt", "b.txt");
        FormHost.save(view);
        edit.getBindingValue(new BindingContext(view.getModel().getDataEntity()));
        var proxy = DemoBills.proxy(view);
        assertEquals(view.getPageId(), ((AttachEncrypt) proxy.getActions("setPageConfig").get(0)).getPageId());

        // An empty fileInfo list asks for every attachment; instead of downloading, a password
        // form opens with encryptType "3", methodKey "attfield" and a close callback to
        // encryptDownloadAll.
        edit.beforeDownload(Map.of("fileInfo", List.of()));
        var shown = view.getShownForms().get(0);
        assertEquals("kd.bos.form.field.AttachmentEditEncrypt.encryptDownloadAll",
                shown.getCloseCallBack().getClassName() + "." + shown.getCloseCallBack().getActionId());
        assertEquals(Map.of("encryptType", "3", "methodKey", "attfield"), shown.getCustomParams());
        Map<String, Object> returned = new HashMap<>(shown.getCustomParams());
        returned.put("password", "pw");
        // Closing that form with its parameters plus a password runs the callback, which stores a
        // zip in the temp-file cache and sends its URL to the client through encryptDownload.
        FormHost.closeForm(view, shown, returned);
        String url = (String) proxy.getInvocations("attfield", "encryptDownload").get(0)[0];
        byte[] zip = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes();
        Map<String, String> entries = new HashMap<>();
        // zip4j opens the archive with the same password; the contents of each entry are read and
        // kept under its file name.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), "pw".toCharArray())) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getFileName(), new String(in.readAllBytes()));
            }
        }
        assertEquals(Map.of("a.txt", "bytes of a.txt", "b.txt", "bytes of b.txt"), entries);
    }

    @Test
    void mobileUploadJoinsExistingAttachments() {
        // The system switch that lets attOuterOprClick offer the mobile upload QR form.
        SystemParamServiceHelper.setCustomParameter("allowMobUpload", "true");
        FormView view = (FormView) DemoBills.open("h11_fqr");
        AttachmentEdit edit = fieldWith(view, "a.txt");
        // Records the control key and row "-1" in the page cache and shows
        // bos_attachment_mobupload_qr.
        edit.attOuterOprClick(Map.of());
        assertEquals("attfield", view.getPageCache().get("redis_key_mobile_upload_control_key"));
        assertEquals("-1", view.getPageCache().get(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_ROW));
        assertEquals("bos_attachment_mobupload_qr", view.getShownForms().get(0).getFormId());

        // Plays the mobile side by putting a JSON list of synced attachments in the page cache;
        // callBack appends them after the existing attachment, so the names read a.txt, then
        // m.txt.
        view.getPageCache().put(AttachmentConstant.CACHE_KEY_SYNC_ATTACH,
                SerializationUtils.toJsonString(List.of(DemoBills.clientAttachment("m.txt", "mobile"))));
        edit.callBack();
        assertEquals(List.of("a.txt", "m.txt"), ((DynamicObjectCollection) view.getModel().getValue("attfield"))
                .stream().map(r -> r.getDynamicObject("fbasedataid").getString("name")).toList());
    }
}
