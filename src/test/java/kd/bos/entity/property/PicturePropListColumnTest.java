/*
 * Checks how picture and icon properties turn into list columns. A form is given picture fields on
 * the header, an entry row and a sub-entry row, plus an icon field. Picture list values come back
 * encrypted; decrypted, each is the path followed by "&entityNum=pp_list", the main entity's
 * number, at every level. An entry row with no picture gives null, and the icon value is shown as
 * it is. A second test checks which tree-node type a picture property reports.
 */
package kd.bos.entity.property;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.list.column.*;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.list.PictureColumnDesc;
import kd.bos.metadata.entity.*;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.testkit.DemoBills;

class PicturePropListColumnTest {

    /**
     * Ids are "pp_" plus the key, so the sub-entry gets "pp_subentry", which is exactly the parent
     * id that subpic is given.
     */
    private static void add(EntityMetadata entity, EntityItem<?> item, String key, String parentId) {
        item.setId("pp_" + key);
        item.setKey(key);
        item.setParentId(parentId);
        entity.addItem(item);
    }

    /**
     * Builds the list column the way a list would, from the field property, and reads its value
     * for one row.
     */
    private static Object listValue(IDataModel model, String key, DynamicObject row) {
        ColumnDesc column = (ColumnDesc) ((FieldProp) model.getProperty(key)).getListColumnDesc(new ListField(key, model.getProperty(key)));
        return column.getValue(row);
    }

    @Test
    void pictureColumnsBindMainEntityNumberIconColumnsShowValue() {
        FormMetadata form = DemoBills.form("pp_list");
        EntityMetadata entity = form.getEntityMetadata();
        add(entity, new PictureField(), "entrypic", "pp_list_entry");
        add(entity, new SubEntryEntity(), "subentry", "pp_list_entry");
        add(entity, new PictureField(), "subpic", "pp_subentry");
        IDataModel model = FormHost.openBill(form).getModel();
        model.setValue("pic", "/t/pp/h.png");
        model.setValue("icon", "kdfont-star");
        model.createNewEntryRow("entryentity");
        model.setValue("entrypic", "/t/pp/e.png", 0);
        model.createNewEntryRow("subentry");
        model.setValue("subpic", "/t/pp/s.png", 0, 0);
        // A second entry row with no picture, used at 564 to show that an empty value gives null.
        model.createNewEntryRow("entryentity");
        DynamicObject bill = model.getDataEntity();
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);

        // A ListField with no property is enough to check the column type.
        assertInstanceOf(PictureColumnDesc.class, ((PictureProp) model.getProperty("pic")).getListColumnDesc(new ListField("pic", null)));
        assertEquals("/t/pp/h.png&entityNum=pp_list", AttachmentUrlUtil.decryptPath((String) listValue(model, "pic", bill)));
        assertEquals("/t/pp/e.png&entityNum=pp_list", AttachmentUrlUtil.decryptPath((String) listValue(model, "entrypic", row)));
        assertEquals("/t/pp/s.png&entityNum=pp_list", AttachmentUrlUtil.decryptPath(
                (String) listValue(model, "subpic", row.getDynamicObjectCollection("subentry").get(0))));
        assertNull(listValue(model, "entrypic", bill.getDynamicObjectCollection("entryentity").get(1)));

        // Icon values come back as they are, with no encryption.
        assertInstanceOf(IconColumnDesc.class, ((IconProp) model.getProperty("icon")).getListColumnDesc(new ListField("icon", null)));
        assertEquals("kdfont-star", listValue(model, "icon", bill));
    }

    @Test
    void entityTreeNodeIsAvatarColumnOnlyUnderUsers() {
        PictureProp onBill = (PictureProp) DemoBills.open("pp_tree").getModel().getProperty("pic");
        // A picture property on a bill reports PictureListColumnAp, while one named picturefield
        // on the bos_user type reports AvatarListColumnAp.
        assertEquals("PictureListColumnAp", onBill.createEntityTreeNode(null).get("Type"));
        PictureProp avatar = new PictureProp();
        avatar.setName("picturefield");
        new DynamicObjectType("bos_user").addProperty(avatar);
        assertEquals("AvatarListColumnAp", avatar.createEntityTreeNode(null).get("Type"));
    }
}
