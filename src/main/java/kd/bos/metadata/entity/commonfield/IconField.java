/*
 * Describes an icon field stored as NVARCHAR and backed at runtime by IconProp. It is edited by an
 * IconEdit on the server and by an editor of type icon on the client, and it is listed with an
 * icon list column.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.property.IconProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IconEdit;
import kd.bos.metadata.list.IconListColumnAp;
import kd.sdk.annotation.SdkPublic;

/**
 * 图标字段项
 */
@SdkPublic
public class IconField extends Field<IconProp> {
	
	private boolean imageZoom;
	
	public IconField() {
		this.defValueType = 1;
	}
	
	@SimplePropertyAttribute(name="ImageZoom")
	public boolean isImageZoom() {
		return imageZoom;
	}

	public void setImageZoom(boolean value) {
		this.imageZoom = value;
	}

	@Override
	protected IconProp createDynamicProperty() {
		return new IconProp();
	}

	@Override
	public int getFieldDBType() {
		return java.sql.Types.NVARCHAR;
	}

	@Override
	public Map<String, Object> createEditor() {
		Map<String, Object> editor = super.createEditor();
        editor.put("type", "icon");
        // The imageZoom flag is written only when true, so a false value leaves the key absent.
        if(imageZoom) {
        	editor.put("imageZoom", imageZoom);
        }
        return editor;
    }
	
	@Override
	protected FieldEdit createServerEditor() {
		return new IconEdit();
	}

	@Override
	public Map<String, Object> createEntityTreeNode() {
		Map<String, Object> col = super.createEntityTreeNode();
		// Overrides the node type so the entity tree shows this field as an icon list column.
		col.put("Type",IconListColumnAp.class.getSimpleName());
		return col;
	}
}
