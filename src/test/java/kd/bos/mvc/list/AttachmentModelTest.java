/*
 * Exercises AttachmentModel against the attachment panel of a saved demo bill. It covers uploading
 * client attachment maps, reading them back with getData, keeping temporary uploads per page id,
 * and several standalone helpers. Every test builds its data with DemoBills, whose client
 * attachments point at files in the temp-file cache. The last test needs no bill at all, and it
 * clears the system parameters it sets in a finally block so later tests see the defaults.
 */
package kd.bos.mvc.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentModelTest {
    /**
     * Panel key declared by DemoBills.form; every call in these tests targets that panel.
     */
    private static final String KEY = "attachmentpanel";
    private final AttachmentModel attachmentModel = new AttachmentModel();

    /**
     * Opens and saves a demo bill, so attachments are uploaded against a stored bill rather than a
     * new, unsaved one.
     */
    private IDataModel savedBill() {
        IFormView view = DemoBills.open("model_panel_bill");
        FormHost.save(view);
        return view.getModel();
    }

    @Test
    void uploadToSavedBillIsReadBackInDragOrder() {
        IDataModel model = savedBill();
        Map<String, Object> first = DemoBills.clientAttachment("first.pdf", "1");
        Map<String, Object> second = DemoBills.clientAttachment("second.zip", "22");
        // The upload list is in the order first, second, but dragseq reverses it. getData is
        // expected to return second (dragseq 0) before first (dragseq 1).
        first.put("dragseq", 1);
        second.put("dragseq", 0);
        attachmentModel.upload(model, KEY, Arrays.asList(first, second));

        List<Map<String, Object>> data = attachmentModel.getData(model, KEY, null, false, true);
        assertEquals(Arrays.asList(second.get("uid"), first.get("uid")), Arrays.asList(data.get(0).get("uid"), data.get(1).get("uid")));
        Map<String, Object> pdf = data.get(1);
        assertEquals("pdf", pdf.get("type"));
        // The size is parsed from its string form, so the check holds whatever numeric or string
        // type getData returns; the content "1" is one UTF-8 byte.
        assertEquals(1L, Long.parseLong(pdf.get("size").toString()));
        assertTrue(pdf.get("attPkId") instanceof Long);
        assertTrue(pdf.get("createdate") instanceof Long);
        assertTrue(pdf.get("url").toString().contains("download.do?path="), pdf.get("url").toString());
        assertTrue(pdf.get("previewurl").toString().contains("preview.do?path="));
        // The zip entry is expected to have no preview URL, while the pdf entry gets one.
        assertNull(data.get(0).get("previewurl"));
        // With the four-argument overload and true, the download URL is expected to carry an extra
        // kdedcba query parameter.
        assertTrue(attachmentModel.getData(model, KEY, null, true).get(0).get("url").toString().contains("&kdedcba="));
    }

    @Test
    void temporaryAttachmentsLiveUnderThePageId() {
        IDataModel model = savedBill();
        Map<String, Object> att = DemoBills.clientAttachment("temp.txt", "t");
        // Temporary uploads are kept under the page id passed here, so the same model queried
        // under another page id sees nothing.
        attachmentModel.uploadTemp(model, KEY, "page-1", Collections.singletonList(att));
        assertEquals(att.get("uid"), attachmentModel.getTempData(model, KEY, "page-1").get(0).get("uid"));
        assertTrue(attachmentModel.getTempData(model, KEY, "page-2").isEmpty());
        // Removing the map uploaded for page-1 must leave that page with no temporary attachments.
        attachmentModel.removeTemp(model, "page-1", att);
        assertTrue(attachmentModel.getTempData(model, KEY, "page-1").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void helpersMergeCacheCheckNamesPreviewsAndTempUrls() {
        Map<String, Object> a = new HashMap<>(Collections.singletonMap("uid", "a"));
        // getCacheJsonString merges the list for KEY into an existing JSON cache. The other key's
        // list survives, and the second call appends b after a rather than replacing the list.
        String json = attachmentModel.getCacheJsonString(KEY, Collections.singletonList(a), "{\"other\":[{\"uid\":\"o\"}]}");
        json = attachmentModel.getCacheJsonString(KEY, Collections.singletonList(new HashMap<>(Collections.singletonMap("uid", "b"))), json);
        Map<String, Object> cache = SerializationUtils.fromJsonString(json, Map.class);
        assertEquals(1, ((List<Object>) cache.get("other")).size());
        assertEquals(Arrays.asList("a", "b"), ((List<Map<String, Object>>) cache.get(KEY)).stream().map(m -> m.get("uid")).collect(java.util.stream.Collectors.toList()));

        // checkSpeSymbol is expected to report the forbidden characters found in a name and to
        // return an empty string when there are none.
        assertTrue(attachmentModel.checkSpeSymbol("a*b?.txt").contains("*"));
        assertEquals("", attachmentModel.checkSpeSymbol("fine.txt"));
        Map<String, Object> preview = new HashMap<>();
        preview.put("type", "pdf");
        preview.put("size", 10L);
        // Preview depends on both type and size: a 10-byte pdf may be previewed, while a pdf of
        // 52428801 bytes may not.
        assertTrue(attachmentModel.ablePreView(preview));
        preview.put("size", 52428801L);
        assertFalse(attachmentModel.ablePreView(preview));
        // An exe with no size at all is refused as well.
        preview.put("type", "exe");
        preview.remove("size");
        assertFalse(attachmentModel.ablePreView(preview));
        try {
            // Under previewType 5 the test expects the extension from the file name to be checked
            // against customPreviewType. So plan.DXF passes, and a pdf, which is not in the list,
            // is refused.
            SystemParamServiceHelper.setCustomParameter("previewType", "5");
            SystemParamServiceHelper.setCustomParameter("customPreviewType", "DXF,dwg");
            assertTrue(attachmentModel.ablePreView(Collections.singletonMap("name", "plan.DXF")));
            assertFalse(attachmentModel.ablePreView(Collections.singletonMap("type", "pdf")));
        } finally {
            // Drops the custom parameters so that other tests see the defaults again.
            SystemParamServiceHelper.clear();
        }

        // A temp-file URL with an auth code appended is expected to become a preview.do URL ending
        // in isFromCache=true, with the auth code value stripped.
        String temp = DemoBills.tempFile("p.txt", "p") + "&kd_auth_code=secret";
        String previewUrl = attachmentModel.getTempFilePreviewUrl(temp);
        assertTrue(previewUrl.contains("preview.do?path=") && previewUrl.endsWith("&isFromCache=true"), previewUrl);
        assertFalse(previewUrl.contains("secret"));
        // A path that is not a temp-file URL comes back unchanged.
        assertEquals("/stored/a.txt", attachmentModel.getTempFilePreviewUrl("/stored/a.txt"));
    }
}
