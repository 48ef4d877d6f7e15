/*
 * Tests the attachment panel appearance. createControl turns its settings into the client map, and
 * opening the bill gives a runtime AttachmentPanel carrying the same settings. panel takes the
 * form's first item, so the demo form must put the panel first.
 */
package kd.bos.metadata.form.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.testkit.DemoBills;

class AttachmentPanelApTest {

    private static AttachmentPanelAp panel(FormMetadata form) {
        return (AttachmentPanelAp) form.getItems().get(0);
    }

    @Test
    void createControlWritesTheSettingsAndHostBuildsThePanel() {
        FormMetadata form = DemoBills.form("h10_panelap");
        AttachmentPanelAp ap = panel(form);
        ap.setEntityId(form.getEntityMetadata().getId());
        ap.setAttachmentFileSource("album,localfile");
        ap.setMaxAtmSize(50);
        ap.setMaxAtmCount(3);
        ap.setCollapsible(true);
        ap.setDefaultCollapse(true);
        ap.setDragAtm(true);
        ap.setExtendName("pdf,txt");
        ap.setUploadProgressBar(true);
        ap.setShowMark(false);
        // createControl reads the upload domain from this system property. Clearing it in finally
        // keeps it from leaking into other tests even when createControl throws.
        System.setProperty("attachment.upload.domain.url", "http://up.example");
        Map<String, Object> ctl;
        try {
            ctl = ap.createControl();
        } finally {
            System.clearProperty("attachment.upload.domain.url");
        }
        assertEquals("attachmentpanel", ctl.get("type"));
        assertEquals("pdf,txt", ctl.get("ext"));
        // Source "album,localfile" gives afs 10, while the unknown "foo" below gives 7.
        assertEquals(10, ctl.get("afs"));
        assertEquals(50, ctl.get("maxatmsize"));
        assertEquals(3, ctl.get("maxatmcount"));
        assertEquals("http://up.example", ctl.get("uploadDomainUrl"));
        assertEquals(Boolean.TRUE, ctl.get("collapsible"));
        assertEquals(Boolean.TRUE, ctl.get("dragAtm"));
        assertEquals(Boolean.TRUE, ctl.get("upb"));
        assertEquals(Boolean.TRUE, ctl.get("sct"));
        // With showMark false the "smk" key is left out rather than sent as false. "sti" true and
        // "emo" false are sent without being set here.
        assertFalse(ctl.containsKey("smk"));
        assertEquals(Boolean.TRUE, ctl.get("sti"));
        assertEquals(Boolean.FALSE, ctl.get("emo"));
        assertEquals(0, ctl.get("imgCompThr"));

        // A fileSizeLimit of 30 overrides maxAtmSize 50. With the limit at 0 and maxAtmSize 20,
        // "maxatmsize" is omitted.
        ap.setFileSizeLimit(30);
        assertEquals(30, ap.createControl().get("maxatmsize"));
        ap.setFileSizeLimit(0);
        ap.setMaxAtmSize(20);
        ap.setAttachmentFileSource("foo");
        Map<String, Object> plain = ap.createControl();
        assertFalse(plain.containsKey("maxatmsize"));
        assertEquals(7, plain.get("afs"));

        IFormView view = FormHost.openBill(form);
        AttachmentPanel runtime = view.getControl("attachmentpanel");
        // The runtime panel reports the count field "attcount" and the entity id given through
        // setEntityId, which is this form's entity.
        assertEquals("attcount", runtime.getAttachmentCountField());
        assertEquals("h10_panelap", runtime.getEntityId());
        assertTrue(runtime.isDefaultCollapse());
        assertTrue(runtime.getDragAtm());
        assertEquals("pdf,txt", runtime.getExtendName());
        assertTrue(runtime.isUploadProgressBar());
    }
}
