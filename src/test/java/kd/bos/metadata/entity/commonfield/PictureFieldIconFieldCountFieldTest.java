/*
 * Checks three field kinds on one demo bill: picture, icon and attachment count. Picture designer
 * settings reach the createEditor map under short keys, the entity tree node, and the PictureProp
 * built when the bill opens. The icon editor gains "imageZoom" only after it is set. The count
 * property has its copyable bit cleared.
 */
package kd.bos.metadata.entity.commonfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PropertyFeatures;
import kd.bos.form.IFormView;
import kd.bos.form.field.PictureEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormHost;
import kd.bos.testkit.DemoBills;

class PictureFieldIconFieldCountFieldTest {

    @Test
    void designerFieldsGiveEditorsPropertiesServerEditorsAndTreeNodes() {
        String key = "h10_picfields";
        FormMetadata form = DemoBills.form(key);
        EntityMetadata entity = form.getEntityMetadata();
        PictureField picture = (PictureField) entity.getItemById(key + "_pic");
        IconField icon = (IconField) entity.getItemById(key + "_icon");
        ThumbnailsParameter thumb = new ThumbnailsParameter();
        thumb.setThumbnailsTag("s");
        thumb.setScale(0.5);
        // The editor turns each thumbnail parameter into a map of tag and scale, while the tree
        // node and the property keep the parameter objects themselves.
        picture.setThumbnailsParam(List.of(thumb));
        picture.setBackgroundImgKey("bg");
        picture.setMaxImgSize(8);
        picture.setAllowCropper(true);

        Map<String, Object> pe = picture.createEditor();
        assertEquals("picture", pe.get("type"));
        assertEquals(List.of(Map.of("thumbnailsTag", "s", "scale", 0.5)), pe.get("thumbparam"));
        // "lp" true and "cropperProportion" "0" appear without being set, and "encryptStorage" is
        // absent.
        assertEquals(true, pe.get("lp"));
        assertEquals("bg", pe.get("bgik"));
        assertEquals(8, pe.get("maximgsize"));
        assertEquals("0", pe.get("cropperProportion"));
        assertEquals(true, pe.get("allowcropper"));
        assertFalse(pe.containsKey("encryptStorage"));
        Map<String, Object> pn = picture.createEntityTreeNode();
        assertEquals("PictureListColumnAp", pn.get("Type"));
        assertEquals(List.of(thumb), pn.get("ThumbnailsParam"));

        assertEquals("icon", icon.createEditor().get("type"));
        assertFalse(icon.createEditor().containsKey("imageZoom"));
        icon.setImageZoom(true);
        assertEquals(true, icon.createEditor().get("imageZoom"));
        assertEquals("IconListColumnAp", icon.createEntityTreeNode().get("Type"));

        IFormView view = FormHost.openBill(form);
        IDataModel model = view.getModel();
        PictureProp pp = (PictureProp) model.getProperty("pic");
        assertEquals(List.of(thumb), pp.getThumbnailsParams());
        assertEquals("bg", pp.getBackgroundImgKey());
        assertEquals(8, pp.getMaxImgSize());
        assertInstanceOf(IconProp.class, model.getProperty("icon"));
        AttachmentCountProp cp = (AttachmentCountProp) model.getProperty("attcount");
        // Masking with COPYABLE tests that one bit only; other feature bits may be set.
        assertEquals(0, cp.getFeatures() & PropertyFeatures.COPYABLE);
        PictureEdit pic = view.getControl("pic");
        assertEquals("pic", pic.getFieldKey());
    }
}
