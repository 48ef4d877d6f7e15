/*
 * Checks AttachmentManageUtil in four areas: deciding from bill parameters whether list downloads
 * and exports are encrypted, computing MD5 digests of temporary and stored attachment files,
 * keeping the refcount column of bos_svc_attachment, and reducing download or preview links to
 * relative paths. The encryption test registers a form-to-entity mapping and a proxied list view.
 * It clears both bill parameters in finally, so other tests start without them.
 */
package kd.bos.form.attachment.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.SystemParamUtil;
import kd.bos.testkit.DemoBills;
import kd.bos.url.UrlService;

class AttachmentManageUtilTest {

    @Test
    void encryptionFollowsTheBillParameterOfTheViewsEntity() {
        // This maps the list's bill form id to the entity h11_mlist, whose bill parameters
        // needEncrypt then reads.
        FormMetadataCache.register("h11_mlist_form", new FormConfig("h11_mlist", "demoapp"));
        // The list view proxy answers only getBillFormId; every other method returns null.
        IListView list = (IListView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IListView.class},
                (p, m, a) -> m.getName().equals("getBillFormId") ? "h11_mlist_form" : null);
        try {
            SystemParamUtil.setBillParam("h11_mlist", "checkdownloadencrypt", true);
            // The export flag is stored as the String "true". With true as the second argument,
            // needEncrypt reports false for it and true once a Boolean is stored, so the flag
            // argument selects the export parameter over the download one.
            SystemParamUtil.setBillParam("h11_mlist", "checkexportencrypt", "true");
            assertTrue(AttachmentManageUtil.needEncrypt(list, false));
            assertFalse(AttachmentManageUtil.needEncrypt(list, true));
            SystemParamUtil.setBillParam("h11_mlist", "checkexportencrypt", true);
            assertTrue(AttachmentManageUtil.needEncrypt(list, true));
        } finally {
            SystemParamUtil.setBillParam("h11_mlist", "checkdownloadencrypt", null);
            SystemParamUtil.setBillParam("h11_mlist", "checkexportencrypt", null);
        }
    }

    /**
     * Reads refcount from the first row whose path matches; the get(0) call fails if there is no
     * row.
     */
    private static int refCount(String path) {
        return QueryServiceHelper.query("bos_svc_attachment", "refcount", new QFilter("path", "=", path).toArray())
                .get(0).getInt("refcount");
    }

    @Test
    void md5AndReferenceCountsOfStoredAndTempFiles() throws Exception {
        Map<String, Object> temp = DemoBills.clientAttachment("t.txt", "temp bytes");
        // For a temporary client attachment, the digest is taken over the uploaded bytes.
        assertEquals(DigestUtils.md5Hex("temp bytes"), AttachmentManageUtil.getAttMd5(temp, "1"));

        String path = "/h11/" + UUID.randomUUID() + "/s.txt";
        FileServiceFactory.getAttachmentFileService().upload(path, "stored bytes".getBytes(StandardCharsets.UTF_8));
        String url = UrlService.getAttachmentDownloadUrl(URLEncoder.encode("/" + path, StandardCharsets.UTF_8));
        Map<String, Object> stored = new HashMap<>(Map.of("url", url, "name", "s.txt", "size", 12));
        assertEquals(DigestUtils.md5Hex("stored bytes"), AttachmentManageUtil.getAttMd5(stored, "1"));
        // A row for the stored path already exists with a count of 1 before any increase.
        assertEquals(1, refCount(path));
        AttachmentManageUtil.increaseRefCount(path);
        assertEquals(2, refCount(path));
        // After the increase the count is 2. The two reductions return 2 and then 1, and the row
        // still holds 1 afterwards.
        assertEquals(2, AttachmentManageUtil.reduceRefCount(path));
        assertEquals(1, AttachmentManageUtil.reduceRefCount(path));
        assertEquals(1, refCount(path));

        // A download link with an empty path makes getAttMd5 throw KDBizException instead of
        // returning a digest.
        stored.put("url", UrlService.getAttachmentDownloadUrl(""));
        assertThrows(KDBizException.class, () -> AttachmentManageUtil.getAttMd5(stored, "1"));

        // With true, the scheme, host and page name are replaced by attachment/download.do, and
        // the query is kept.
        assertEquals("attachment/download.do?path=%2Fa", AttachmentManageUtil.getPath("http://h/x.do?path=%2Fa", true));
        String tempUrl = (String) temp.get("url");
        // A temporary-file link is cut down to the part starting at tempfile/.
        assertEquals(tempUrl.substring(tempUrl.indexOf("tempfile/")), AttachmentManageUtil.getPath(tempUrl, true));
        String encoded = URLEncoder.encode(tempUrl, StandardCharsets.UTF_8);
        // With false, the link becomes attachment/preview.do, and extra parameters such as
        // isFromCache survive.
        assertEquals("attachment/preview.do?path=" + encoded + "&isFromCache=true",
                AttachmentManageUtil.getPath(UrlService.getAttachmentPreviewUrl(encoded) + "&isFromCache=true", false));
        // A download link whose path is an encoded temporary link reduces to that link's tempfile/
        // part.
        assertEquals(tempUrl.substring(tempUrl.indexOf("tempfile/")),
                AttachmentManageUtil.getPath(UrlService.getAttachmentDownloadUrl(encoded), true));
    }
}
