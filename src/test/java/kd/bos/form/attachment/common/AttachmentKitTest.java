/*
 * Tests the AttachmentKit helpers that read system parameters and resources: preview limits and
 * button flags, custom preview extensions, right-to-left detection and image configuration, and
 * fetching a URL over HTTP or HTTPS. System parameters, file permissions and JVM properties are
 * global, so reset after each test returns them to their defaults.
 */
package kd.bos.form.attachment.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.testkit.DemoBills;
import kd.bos.web.actions.utils.FilePremissionUtil;

class AttachmentKitTest {

    @AfterEach
    void reset() {
        SystemParamServiceHelper.clear();
        FilePremissionUtil.grantAll();
        System.clearProperty("preview.size.limit");
        System.clearProperty("preview.size.limit.max");
    }

    @Test
    void attachmentSysParams() {
        // The default preview limit is 52428800 bytes, which is 50 × 1024 × 1024.
        assertEquals(Map.of("previewLimitSize", 52428800L, "enableNoPermBtnHide", false, "mobPreviewNewTab", false),
                AttachmentKit.getAttachmentSysParams());
        // A limit of 2000 with a max of 1000 gives 1000, so a limit above the max is capped at the
        // max.
        System.setProperty("preview.size.limit", "2000");
        System.setProperty("preview.size.limit.max", "1000");
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "enable_nopermbtnhide", true);
        SystemParamServiceHelper.setCustomParameter("MOB_PREVIEW_NEW_TAB", "true");
        assertEquals(Map.of("previewLimitSize", 1000L, "enableNoPermBtnHide", true, "mobPreviewNewTab", true),
                AttachmentKit.getAttachmentSysParams());
        // A zero limit with a non-numeric max falls back to the default.
        System.setProperty("preview.size.limit", "0");
        System.setProperty("preview.size.limit.max", "x");
        assertEquals(52428800L, AttachmentKit.getAttachmentSysParams().get("previewLimitSize"));

        var view = DemoBills.open("h11_kit");
        var proxy = DemoBills.proxy(view);
        // The button shows while the permission is granted; once it is denied and the hide flag is
        // on, it is hidden, and clearing the flag at 726 shows it again even though permission is
        // still denied.
        assertTrue(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
        FilePremissionUtil.deny("2NJ5SR4NUEJ=");
        assertFalse(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "enable_nopermbtnhide", null);
        assertTrue(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
    }

    @Test
    void customPreviewExtensions() {
        // With only the extension list set, previewType reads as empty, no list is returned, and
        // pdf still counts as present.
        SystemParamServiceHelper.setCustomParameter("customPreviewType", " dwg,DXF ");
        assertEquals(Map.of("previewType", ""), AttachmentKit.getAttExtPreviewSysParams());
        assertTrue(AttachmentKit.isCustomExtExist(true, "pdf"));
        SystemParamServiceHelper.setCustomParameter("previewType", "5");
        // Once previewType is set, the list is split on commas and trimmed but keeps its case;
        // with false, "dxf" still matches "DXF", while pdf with true no longer counts.
        assertEquals(List.of("dwg", "DXF"), AttachmentKit.getAttExtPreviewSysParams().get("customExtList"));
        assertTrue(AttachmentKit.isCustomExtExist(false, "dxf"));
        assertFalse(AttachmentKit.isCustomExtExist(true, "pdf"));
    }

    @Test
    void rightToLeft() {
        Lang lang = RequestContext.get().getLang();
        try {
            // The language is restored in finally, because the request context is shared with
            // other tests.
            RequestContext.get().setLang(Lang.ar_SA);
            assertTrue(AttachmentKit.isRTL());
            RequestContext.get().setLang(Lang.en_US);
            assertFalse(AttachmentKit.isRTL());
        } finally {
            RequestContext.get().setLang(lang);
        }
        // The row with type "0" is left out of the config, and paths without a leading slash are
        // keyed with one.
        String[][] rows = {{"h11/a.png", "1"}, {"/h11/b.png", "2"}, {"h11/c.png", "0"}};
        for (String[] row : rows) {
            DynamicObject pic = BusinessDataServiceHelper.newDynamicObject("ide_pictureresediter");
            pic.set("furl0", row[0]);
            pic.set("rtlimageshowtype", row[1]);
            SaveServiceHelper.save(new DynamicObject[]{pic});
        }
        Map<String, String> config = AttachmentKit.getRTLImgConfig().get("imgConfig");
        assertEquals("1", config.get("/h11/a.png"));
        assertEquals("2", config.get("/h11/b.png"));
        assertFalse(config.containsKey("/h11/c.png"));
    }

    @Test
    void inputStreamByUrl() throws Exception {
        // Port 0 lets the server pick a free port; only /f/a answers 200, and every other path
        // gets 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f", x -> {
            byte[] body = ("got " + x.getRequestMethod()).getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/f/a") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/f/";
            assertEquals("got GET", new String(AttachmentKit.getInputStreamByUrl(base + "a", false).readAllBytes()));
            // A 404 response gives null, not a stream of the error body.
            assertNull(AttachmentKit.getInputStreamByUrl(base + "b", true));
        } finally {
            server.stop(0);
        }
    }

    /** A PKCS12 store, password "changeit", holding a self-signed certificate for host. */
    private static Path keyStore(Path dir, String host) throws Exception {
        Path store = dir.resolve(host + ".p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", host, "-keyalg", "RSA", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // keytool comes from the running JDK, and a nonzero exit code fails the test before any
        // server starts.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    /** Serves "file" over HTTPS on localhost with the certificate in store; returns the URL. */
    private static String serveTls(Path store, List<HttpsServer> servers) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/f", x -> {
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("file".getBytes());
            x.close();
        });
        server.start();
        servers.add(server);
        return "https://localhost:" + server.getAddress().getPort() + "/f";
    }

    @Test
    void inputStreamByUrlChecksCertificateAndHostEvenWhenAskedToTrust(@TempDir Path dir) throws Exception {
        Path local = keyStore(dir, "localhost");
        Path other = keyStore(dir, "elsewhere");
        List<HttpsServer> servers = new ArrayList<>();
        try {
            // Even with https.ignore.ssl set, the self-signed certificate is rejected when no
            // trust store holds it, so the result is null.
            System.setProperty("https.ignore.ssl", "true");
            assertNull(AttachmentKit.getInputStreamByUrl(serveTls(local, servers), false));
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // A certificate that is trusted but issued for another host still fails the hostname
            // check on localhost, even with trust asked for.
            System.setProperty("javax.net.ssl.trustStore", other.toString());
            assertNull(AttachmentKit.getInputStreamByUrl(serveTls(other, servers), true));
            // Only a trusted certificate issued for localhost lets the body through.
            System.setProperty("javax.net.ssl.trustStore", local.toString());
            assertEquals("file", new String(AttachmentKit.getInputStreamByUrl(serveTls(local, servers), true).readAllBytes()));
        } finally {
            servers.forEach(server -> server.stop(0));
            // These properties are JVM-wide, so they are cleared whatever the outcome.
            System.clearProperty("https.ignore.ssl");
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
