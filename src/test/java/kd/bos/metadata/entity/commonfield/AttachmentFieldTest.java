/*
 * Tests an attachment field from designer settings through the client editor map, the
 * AttachmentProp built when the bill opens, and the values held in the model. attachment saves a
 * bd_attachment record whose name and uid are both the given name, and returns its pk for use as a
 * field value.
 */
package kd.bos.metadata.entity.commonfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.testkit.DemoBills;

class AttachmentFieldTest {

    private static Object attachment(String name) {
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        att.set("name", name);
        att.set("uid", name);
        SaveServiceHelper.save(new DynamicObject[]{att});
        return att.getPkValue();
    }

    @Test
    void designerSettingsReachEditorPropertyAndServerEditor() {
        FormMetadata form = DemoBills.form("h10_attfield");
        AttachmentField field = (AttachmentField) form.getEntityMetadata().getItemById("h10_attfield_att");
        // Here fileSizeLimit 40 wins over maxAtmSize 30 for "maxatmsize". With the limit at 0, 30
        // is sent; with maxAtmSize 20 the key is left out.
        field.setFileSizeLimit(40);
        field.setMaxAtmSize(30);
        field.setMaxAtmCount(2);
        field.setExtendName("png");
        field.setSortType("DESC");
        field.setDragAtm(true);
        Map<String, Object> editor = field.createEditor();
        assertEquals("attachmentfield", editor.get("type"));
        assertEquals(40, editor.get("maxatmsize"));
        assertEquals(2, editor.get("maxatmcount"));
        assertEquals("png", editor.get("ext"));
        assertEquals("DESC", editor.get("sortType"));
        // imgCompThr is 0 even though the test never sets it.
        assertEquals(0, editor.get("imgCompThr"));
        assertEquals(true, editor.get("dragAtm"));
        field.setFileSizeLimit(0);
        assertEquals(30, field.createEditor().get("maxatmsize"));
        field.setMaxAtmSize(20);
        assertFalse(field.createEditor().containsKey("maxatmsize"));

        IFormView view = FormHost.openBill(form);
        IDataModel model = view.getModel();
        AttachmentProp prop = (AttachmentProp) model.getProperty("attfield");
        // Values are stored as collection rows keyed by FPKID, each holding a "fbasedataid"
        // reference to bd_attachment. Property and row type share the alias "tk_" plus the field
        // id here.
        DynamicObjectType rowType = prop.getDynamicCollectionItemPropertyType();
        assertEquals("FPKID", rowType.getPrimaryKey().getName());
        BasedataProp ref = (BasedataProp) rowType.getProperty("fbasedataid");
        assertEquals("bd_attachment", ref.getBaseEntityId());
        assertEquals("tk_h10_attfield_att", prop.getAlias());
        assertEquals("tk_h10_attfield_att", rowType.getAlias());
        assertFalse(prop.isDbIgnore() || rowType.isDbIgnore());
        assertEquals(2, prop.getMaxAtmCount());
        assertEquals("png", prop.getExtendName());
        assertTrue(prop.getDragAtm());
        assertEquals("tk_h10_attfield_att", ((AttachmentEdit) view.getControl("attfield")).getTableName());

        // A field with only a key and no form behind it builds a property and row type that are
        // both dbIgnore, so nothing is persisted.
        AttachmentField untabled = new AttachmentField();
        untabled.setKey("loose");
        AttachmentProp loose = (AttachmentProp) untabled.buildDynamicProperty();
        assertTrue(loose.isDbIgnore() && loose.getDynamicCollectionItemPropertyType().isDbIgnore());

        Object a = attachment("a.txt");
        Object b = attachment("b.txt");
        // An array of pks gives one row per pk in the same order, with fbasedataid_id holding the
        // pk and fbasedataid the loaded record. Setting a single pk instead of an array leaves the
        // collection empty.
        model.setValue("attfield", new Object[]{a, b});
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue("attfield");
        assertEquals(2, rows.size());
        assertEquals(a, rows.get(0).get("fbasedataid_id"));
        assertEquals("b.txt", rows.get(1).getDynamicObject("fbasedataid").getString("uid"));
        model.setValue("attfield", a);
        assertTrue(((DynamicObjectCollection) model.getValue("attfield")).isEmpty());
    }
}
