/*
 * Checks that AttachmentFieldModel.setDragSeq updates the stored attachment row. One client
 * attachment is saved for a freshly opened demo bill. Its primary key is then passed to
 * setDragSeq, and the row reloaded from bd_attachment must carry the new drag sequence.
 */
package kd.bos.mvc.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentFieldModelTest {
    private final AttachmentFieldModel fieldModel = new AttachmentFieldModel();

    @Test
    void setDragSeqWritesTheStoredRow() {
        IFormView view = DemoBills.open("model_field_bill");
        Map<String, Object> att = DemoBills.clientAttachment("a.txt", "alpha");
        List<DynamicObject> saved = fieldModel.saveAttachments(view.getModel(), view.getPageId(), null, List.of(att));
        fieldModel.setDragSeq(5, saved.get(0).getPkValue().toString());
        // The row is found by the client uid rather than the returned key, so the check covers the
        // row that saveAttachments wrote.
        assertEquals(5, BusinessDataServiceHelper.loadSingle("bd_attachment", new QFilter("uid", "=", att.get("uid")).toArray()).getInt("dragseq"));
    }
}
