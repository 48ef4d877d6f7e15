/*
 * Checks that AttachmentKit lists every attachment panel of a form by key, in order, after a
 * second panel is added to the form's metadata. Both overloads, with and without the boolean,
 * return the same two keys.
 */
package kd.bos.form.attachment.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mvc.FormHost;
import kd.bos.testkit.DemoBills;

class AttachmentKitPanelApsTest {

    private static List<String> keys(List<AttachmentPanelAp> aps) {
        return aps.stream().map(AttachmentPanelAp::getKey).collect(Collectors.toList());
    }

    @Test
    void listsThePanelsOfARegisteredForm() {
        FormMetadata form = DemoBills.form("h10_panelaps");
        AttachmentPanelAp second = new AttachmentPanelAp();
        second.setId("h10_panelaps_panel2");
        second.setKey("otherpanel");
        form.addItem(second);
        // Opening the bill registers the changed form, so the later lookups by number see the
        // added panel.
        FormHost.openBill(form);
        assertEquals(List.of("attachmentpanel", "otherpanel"), keys(AttachmentKit.getAttachmentPanelAps("h10_panelaps")));
        assertEquals(List.of("attachmentpanel", "otherpanel"), keys(AttachmentKit.getAttachmentPanelAps("h10_panelaps", true)));
    }
}
