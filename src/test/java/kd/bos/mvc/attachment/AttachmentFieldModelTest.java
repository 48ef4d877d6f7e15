package kd.bos.mvc.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentFieldModelTest {
    private final AttachmentFieldModel fieldModel = new AttachmentFieldModel();

    private static DynamicObject row(Object uid) {
        return BusinessDataServiceHelper.loadSingle("bd_attachment", new QFilter("uid", "=", uid).toArray());
    }

    @Test
    void savedAttachmentsAreStoredEditedAndDeleted() throws Exception {
        IFormView view = DemoBills.open("model_field_bill");
        Map<String, Object> first = DemoBills.clientAttachment("a.txt", "alpha");
        Map<String, Object> second = DemoBills.clientAttachment("b.txt", "beta");
        first.put("dragseq", 0);
        second.put("dragseq", 1);
        List<DynamicObject> saved = fieldModel.saveAttachments(view.getModel(), view.getPageId(), null, Arrays.asList(first, second));

        assertEquals(Arrays.asList(first.get("uid"), second.get("uid")), Arrays.asList(saved.get(0).get("uid"), saved.get(1).get("uid")));
        assertEquals(Integer.valueOf(1), saved.get(1).get("dragseq"));
        DynamicObject stored = row(first.get("uid"));
        assertEquals(saved.get(0).getPkValue(), stored.getPkValue());
        String url = stored.getString("url");
        String path = URLDecoder.decode(url.substring(url.indexOf("path=") + 5), "UTF-8");
        assertEquals("alpha", new String(FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes(), StandardCharsets.UTF_8));

        String pk = stored.getPkValue().toString();
        fieldModel.mark((String) first.get("uid"), new LocaleString("note"), pk);
        fieldModel.rename((String) first.get("uid"), "renamed.txt", pk);
        fieldModel.setDragSeq(5, pk);
        stored = row(first.get("uid"));
        assertEquals("note", stored.getString("description"));
        assertEquals("renamed.txt", stored.getString("name"));
        assertEquals(5, stored.getInt("dragseq"));

        fieldModel.deleteAttachments("model_field_bill", null, first);
        assertNull(row(first.get("uid")));
        assertTrue(QueryServiceHelper.exists("bos_backup_data_record", new QFilter("data", "=", path).toArray()));
    }

    @Test
    void previewRulesAndTempPreviewUrls() {
        assertTrue(fieldModel.ablePreView("docx"));
        assertFalse(fieldModel.ablePreView("exe"));
        Map<String, Object> big = new HashMap<>();
        big.put("type", "pdf");
        big.put("size", Long.MAX_VALUE);
        assertFalse(fieldModel.ablePreView(big));
        String preview = fieldModel.getTempFilePreviewUrl(DemoBills.tempFile("x.pdf", "x"));
        assertTrue(preview.contains("preview.do?path=") && preview.contains("tempfile%2Fdownload.do"), preview);
        assertEquals(" ", fieldModel.getTempFilePreviewUrl(" "));
    }
}
