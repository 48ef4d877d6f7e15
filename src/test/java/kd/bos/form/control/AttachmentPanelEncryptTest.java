/*
 * Drives an attachment panel through encrypted download and through the mobile QR upload flow.
 * When the bill parameter checkdownloadencrypt is on, a download request opens the
 * bos_file_encrypt_confirm form. Closing that form with a password makes the panel send
 * encryptDownload to the client with a temp-cache URL of a password-protected zip holding only the
 * requested file. The QR flow shows a tip until allowMobUpload is set. After that it records the
 * panel key in the page cache, and on callBack it reads the attachments synced there. reset clears
 * the bill parameter and the system parameters after each test.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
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

class AttachmentPanelEncryptTest {

    @AfterEach
    void reset() {
        SystemParamUtil.setBillParam("h11_penc", "checkdownloadencrypt", null);
        SystemParamServiceHelper.clear();
    }

    /**
     * Each attachment's content is "bytes of " plus its name, so the zip entry can be checked
     * against the name.
     */
    private static List<Map<String, Object>> atts(String... names) {
        List<Map<String, Object>> atts = new ArrayList<>();
        for (String name : names) {
            atts.add(DemoBills.clientAttachment(name, "bytes of " + name));
        }
        return atts;
    }

    @Test
    void encryptedDownloadOfOneStoredAttachment() throws Exception {
        SystemParamUtil.setBillParam("h11_penc", "checkdownloadencrypt", true);
        FormView view = (FormView) DemoBills.open("h11_penc");
        AttachmentPanel panel = view.getControl("attachmentpanel");
        List<Map<String, Object>> atts = atts("a.txt", "b.txt");
        panel.beforeUpload(atts);
        panel.upload(atts);
        // Saving before binding turns the uploaded attachments into stored ones.
        FormHost.save(view);
        panel.bindData(new BindingContext(view.getModel().getDataEntity()));
        var proxy = DemoBills.proxy(view);
        // Binding sends setPageConfig with an AttachEncrypt that carries this view's page id.
        assertEquals(view.getPageId(), ((AttachEncrypt) proxy.getActions("setPageConfig").get(0)).getPageId());

        // Only the second attachment is requested, so the zip must hold b.txt alone.
        panel.beforeDownload(Map.of("uid", atts.get(1).get("uid")));
        var shown = view.getShownForms().get(0);
        assertEquals("bos_file_encrypt_confirm", shown.getFormId());
        // The confirm form's close callback targets encryptDownload on AttachmentPanelEncrypt.
        assertEquals("kd.bos.form.control.AttachmentPanelEncrypt.encryptDownload",
                shown.getCloseCallBack().getClassName() + "." + shown.getCloseCallBack().getActionId());
        // The custom parameters carry encryptType "0", the requested uid and the panel key as
        // methodKey.
        assertEquals(Map.of("encryptType", "0", "uid", atts.get(1).get("uid"), "methodKey", "attachmentpanel"),
                shown.getCustomParams());
        // Closing the form without return data sends nothing to the client.
        FormHost.closeForm(view, shown, null);
        assertTrue(proxy.getInvocations("attachmentpanel", "encryptDownload").isEmpty());

        // The returned data is the original parameters plus the chosen password.
        Map<String, Object> returned = new HashMap<>(shown.getCustomParams());
        returned.put("password", "s3cret");
        FormHost.closeForm(view, shown, returned);
        String url = (String) proxy.getInvocations("attachmentpanel", "encryptDownload").get(0)[0];
        // The URL sent to the client is a key in the temp file cache, from which the zip bytes are
        // read.
        byte[] zip = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url).readAllBytes();
        // zip4j opens the archive with the same password, and it must contain exactly one entry
        // with b.txt's content.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), "s3cret".toCharArray())) {
            assertEquals("b.txt", in.getNextEntry().getFileName());
            assertEquals("bytes of b.txt", new String(in.readAllBytes()));
            assertNull(in.getNextEntry());
        }
    }

    @Test
    void mobileUploadThroughQrPage() {
        FormView view = (FormView) DemoBills.open("h11_pqr");
        AttachmentPanel panel = view.getControl("attachmentpanel");
        // While allowMobUpload is unset, the click only shows a single tip and opens no form.
        panel.attOuterOprClick(Map.of());
        assertEquals(1, view.getNotifications("tip").size());

        SystemParamServiceHelper.setCustomParameter("allowMobUpload", "true");
        panel.attOuterOprClick(Map.of());
        var cache = view.getPageCache();
        // Both cache keys hold the panel key, and the QR form is opened for scanning.
        assertEquals("attachmentpanel", cache.get("redis_key_mobile_upload_control_key"));
        assertEquals("attachmentpanel", cache.get("redis_key_upload_source"));
        assertEquals("bos_attachment_mobupload_qr", view.getShownForms().get(0).getFormId());

        // This plays the QR page's part by writing the uploaded attachment list as JSON under
        // CACHE_KEY_SYNC_ATTACH; callBack then sends it with one addAttachment call.
        cache.put(AttachmentConstant.CACHE_KEY_SYNC_ATTACH, SerializationUtils.toJsonString(atts("m.txt")));
        panel.callBack();
        assertEquals(1, DemoBills.proxy(view).getInvocations("attachmentpanel", "addAttachment").size());
        assertEquals("m.txt", panel.getAttachmentData().get(0).get("name"));

        // A before-upload listener that cancels makes callBack drop the synced list, so neither
        // the addAttachment count nor the panel data grows.
        panel.addBeforeUploadListener(e -> e.setCancel(true));
        cache.put(AttachmentConstant.CACHE_KEY_SYNC_ATTACH, SerializationUtils.toJsonString(atts("x.txt")));
        panel.callBack();
        assertEquals(1, DemoBills.proxy(view).getInvocations("attachmentpanel", "addAttachment").size());
        assertEquals(1, panel.getAttachmentData().size());
    }
}
