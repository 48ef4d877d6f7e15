package kd.bos.form.attachment.common;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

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
        assertEquals(Map.of("previewLimitSize", 52428800L, "enableNoPermBtnHide", false, "mobPreviewNewTab", false),
                AttachmentKit.getAttachmentSysParams());
        System.setProperty("preview.size.limit", "2000");
        System.setProperty("preview.size.limit.max", "1000");
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "enable_nopermbtnhide", true);
        SystemParamServiceHelper.setCustomParameter("MOB_PREVIEW_NEW_TAB", "true");
        assertEquals(Map.of("previewLimitSize", 1000L, "enableNoPermBtnHide", true, "mobPreviewNewTab", true),
                AttachmentKit.getAttachmentSysParams());
        System.setProperty("preview.size.limit", "0");
        System.setProperty("preview.size.limit.max", "x");
        assertEquals(52428800L, AttachmentKit.getAttachmentSysParams().get("previewLimitSize"));

        var view = DemoBills.open("h11_kit");
        var proxy = DemoBills.proxy(view);
        assertTrue(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
        FilePremissionUtil.deny("2NJ5SR4NUEJ=");
        assertFalse(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", "enable_nopermbtnhide", null);
        assertTrue(AttachmentKit.isShowMobUploadBtn(true, view, "attachmentpanel", proxy));
    }

    @Test
    void customPreviewExtensions() {
        SystemParamServiceHelper.setCustomParameter("customPreviewType", " dwg,DXF ");
        assertEquals(Map.of("previewType", ""), AttachmentKit.getAttExtPreviewSysParams());
        assertTrue(AttachmentKit.isCustomExtExist(true, "pdf"));
        SystemParamServiceHelper.setCustomParameter("previewType", "5");
        assertEquals(List.of("dwg", "DXF"), AttachmentKit.getAttExtPreviewSysParams().get("customExtList"));
        assertTrue(AttachmentKit.isCustomExtExist(false, "dxf"));
        assertFalse(AttachmentKit.isCustomExtExist(true, "pdf"));
    }

    @Test
    void rightToLeft() {
        Lang lang = RequestContext.get().getLang();
        try {
            RequestContext.get().setLang(Lang.ar_SA);
            assertTrue(AttachmentKit.isRTL());
            RequestContext.get().setLang(Lang.en_US);
            assertFalse(AttachmentKit.isRTL());
        } finally {
            RequestContext.get().setLang(lang);
        }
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
            assertNull(AttachmentKit.getInputStreamByUrl(base + "b", true));
        } finally {
            server.stop(0);
        }
    }
}
