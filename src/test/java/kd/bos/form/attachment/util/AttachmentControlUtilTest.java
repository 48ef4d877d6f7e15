/*
 * Checks the helpers that sign attachment download links for guest access, bind a one-time link to
 * a saved bill, and rewrite download links for the OnlyOffice preview path. A signed link carries
 * a token in the kdedcba parameter. The pass helper reads that token back and loads the JSON map
 * cached under it in the guest-token region of the distributed sessionless cache, so each test can
 * compare what was stored with what was sent. The OnlyOffice test changes system parameters and
 * resets them in a finally block, so later tests see the default preview type again.
 */
package kd.bos.form.attachment.util;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.UrlUtil;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.testkit.DemoBills;
import kd.bos.url.UrlService;

class AttachmentControlUtilTest {
    /**
     * The path is already URL-encoded as %2Fa.txt and the link already has a query string, so
     * every parameter appended in these tests starts with an ampersand.
     */
    private static final String URL = UrlService.getAttachmentDownloadUrl("%2Fa.txt");

    /**
     * Reverses a signing: it takes the kdedcba token from the link and deserializes the map that
     * the signer cached under that token.
     */
    private static Map<?, ?> pass(String signedUrl) {
        String token = UrlUtil.getParam(signedUrl, "kdedcba");
        return SerializationUtils.fromJsonString(CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(AttachmentUrlUtil.GUEST_TOKEN_REGION).get(token), Map.class);
    }

    @Test
    void guestSignedUrlsAreSignedOnce() {
        // Signing appends one token after the existing query, and the cached map keeps the
        // unsigned link under "url".
        String signed = AttachmentControlUtil.appendFileUrlSecureGuestParam(URL);
        assertTrue(signed.startsWith(URL + "&kdedcba="));
        assertEquals(URL, pass(signed).get("url"));
        // A link that already has a token, or one that carries kd_auth_code, comes back unchanged,
        // so repeated calls do not stack tokens.
        assertEquals(signed, AttachmentControlUtil.appendFileUrlSecureGuestParam(signed));
        assertEquals(URL + "&kd_auth_code=1", AttachmentControlUtil.appendFileUrlSecureGuestParam(URL + "&kd_auth_code=1"));
        assertEquals(URL, AttachmentControlUtil.clearUrlParam(signed, "kdedcba"));
        // The named parameter is removed together with its separator: dropping b from a=1&b=2&c=3
        // leaves a=1&c=3.
        assertEquals("http://h/x?a=1&c=3", AttachmentControlUtil.clearUrlParam("http://h/x?a=1&b=2&c=3", "b"));
        // An empty link stays empty instead of getting a token.
        assertEquals("", AttachmentControlUtil.appendSecureGuestParam("", "k", 1, 1));
    }

    @Test
    void oneTimeUrlIsBoundToTheBill() {
        FormView view = (FormView) DemoBills.open("h11_link");
        // The bill is saved first because the cached entry records the bill's primary key.
        FormHost.save(view);
        AttachmentPanel panel = view.getControl("attachmentpanel");
        // The incoming link is already guest-signed, yet the entry cached for the new link holds
        // the bare URL, one allowed use, the entity number and the bill key.
        panel.getDisposableUrl(Map.of("uid", "u1", "url", AttachmentControlUtil.appendFileUrlSecureGuestParam(URL)));
        // This is the first argument of the first setDisposableUrl call that the client proxy
        // recorded.
        Map<?, ?> sent = (Map<?, ?>) DemoBills.proxy(view).getInvocations("attachmentpanel", "setDisposableUrl").get(0)[0];
        assertEquals("u1", sent.get("uid"));
        String pk = String.valueOf(view.getModel().getDataEntity().getPkValue());
        assertEquals(Map.of("url", URL, "allowUseTimes", 1, "entityNumber", "h11_link", "billPkId", pk),
                pass((String) sent.get("url")));
    }

    /**
     * The stub answers any call by looking up its first argument in params, which is enough for
     * getParameter.
     */
    private static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(AttachmentControlUtilTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> params.get((String) a[0]));
    }

    @Test
    void onlyOfficeDownloadUrlIsSignedTaggedAndMovedToTheProxy() {
        try {
            // The preview type counts as OnlyOffice only after previewType is set to 3.
            assertFalse(AttachmentPreviewUtil.isOnlyOfficePreView());
            SystemParamServiceHelper.setCustomParameter("previewType", "3");
            assertTrue(AttachmentPreviewUtil.isOnlyOfficePreView());
            // A blank file id leaves the link untouched, while a real id appends fId and
            // fromOnlyOffice=1.
            assertEquals(URL, AttachmentPreviewUtil.addFileIdParam(URL, " "));
            assertEquals(URL + "&fId=b1&fromOnlyOffice=1", AttachmentPreviewUtil.addFileIdParam(URL, "b1"));
            assertTrue(AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request(Map.of("fromOnlyOffice", "1"))));
            assertFalse(AttachmentPreviewUtil.fromOnlyOfficeDownLoad(request(Map.of())));

            // While no previewProxyUrl_0 is configured, the link is returned as it is.
            assertEquals(URL, AttachmentPreviewUtil.getReplaceUrl(URL, "0", true));
            SystemParamServiceHelper.setCustomParameter("previewProxyUrl_0", "https://proxy.test");
            // The expected proxied form keeps everything from the first slash after the host. The
            // search starts at index 8 to skip past the scheme's double slash, and the proxy base
            // is put in front.
            String proxied = "https://proxy.test" + URL.substring(URL.indexOf("/", 8));
            assertEquals(proxied, AttachmentPreviewUtil.getReplaceUrl(URL, "0", true));
            // With false as the third argument, no replacement happens even though a proxy is
            // configured.
            assertEquals(URL, AttachmentPreviewUtil.getReplaceUrl(URL, "0", false));

            String result = AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(URL, "b1");
            // The result is proxied, then signed with a fresh token, then tagged with fId and
            // fromOnlyOffice.
            assertTrue(result.matches(proxied.replace("?", "\\?") + "&kdedcba=\\w+&fId=b1&fromOnlyOffice=1"), result);
            // A link that already has a token (t0) keeps it rather than being signed again.
            assertEquals(proxied + "&kdedcba=t0&fId=b1&fromOnlyOffice=1",
                    AttachmentPreviewUtil.setOnlyOfficeDownloadUrl(URL + "&kdedcba=t0", "b1"));
        } finally {
            SystemParamServiceHelper.clear();
        }
    }
}
