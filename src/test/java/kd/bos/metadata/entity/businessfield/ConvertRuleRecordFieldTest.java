/*
 * Checks how a convert-rule-record field added to a demo bill becomes its runtime property and
 * control. The field must be in the entity metadata before openBill. The property always
 * references the same fixed base entity id, drops the designer default of 7, has a zero feature
 * mask and is copyable. It is not importable, exportable or convert-tote, and the control is a
 * BasedataEdit.
 */
package kd.bos.metadata.entity.businessfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.property.ConvertRuleRecordProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.testkit.DemoBills;

class ConvertRuleRecordFieldTest {

    @Test
    void hostBuildsAFixedReferenceWithNoDefaultAndNoFeatures() {
        FormMetadata form = DemoBills.form("h10_convert");
        ConvertRuleRecordField field = new ConvertRuleRecordField();
        field.setId("h10_convert_rec");
        field.setKey("convrec");
        // Set only to show that the runtime property ignores it.
        field.setDefValue(7L);
        form.getEntityMetadata().addItem(field);

        IFormView view = FormHost.openBill(form);
        ConvertRuleRecordProp prop = (ConvertRuleRecordProp) view.getModel().getProperty("convrec");
        assertEquals("e8baac5b000001ac", prop.getBaseEntityId());
        assertNull(prop.getDefValue());
        assertEquals(0, prop.getFeatures());
        assertTrue(prop.isCopyable());
        assertFalse(prop.isImportable() || prop.isExportable() || prop.isConvertTote());
        assertInstanceOf(BasedataEdit.class, view.getControl("convrec"));
    }
}
