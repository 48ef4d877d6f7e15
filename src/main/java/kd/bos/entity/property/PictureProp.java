/*
 * Describes a picture field stored as an NVARCHAR string, carrying thumbnail parameters,
 * background and default image keys, an image source value and a maximum image size as metadata.
 * When the entity tree node is built it becomes an avatar list column for the bos_user entity and
 * a picture list column otherwise, and list columns are PictureColumnDesc objects that copy the
 * list field's mask and display format.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.PictureColumnDesc;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.entity.property.PictureProp")
@SdkPublic
public class PictureProp extends FieldProp implements IPictureProp {

	private static final long serialVersionUID = 8418506103137313907L;
	
	/**
	 * Starts as an empty list so the getter never returns null until setThumbnailsParams stores a
	 * different list, which it keeps by reference without copying.
	 */
	private List<ThumbnailsParameter> thumbnailsParams = new ArrayList<ThumbnailsParameter>();

	private String backgroundImgKey;

	private String defaultImgKey;

	private int imgSourceNew;

	private int maxImgSize = 0;

	@ScriptDeprecated
	public PictureProp(){
		super();
		// Every PictureProp starts in compare group "2", set in the constructor.
		this.compareGroupID = "2";
	}
	
	@ScriptDeprecated
	@Override
    public boolean isAnalysisField(){
		return false;
	}

	@KSMethod
	@ScriptDeprecated
	@Override
    public int getDbType(){
		return java.sql.Types.NVARCHAR;
	}

	@ScriptDeprecated
	@Override
    public Class<?> getPropertyType(){
		return String.class;
	}
	
	@ScriptDeprecated
	@Override
    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentEntityTreeNode){
		// Starts from the parent's column map and only overrides Type and ShowStyle; ShowStyle is
		// 1 in both branches, so only the column type depends on the owning entity name.
		Map<String, Object> col = super.createEntityTreeNode(parentEntityTreeNode);
		//为头像时用这个类型
        if("bos_user".equals(this.getParent().getName())){
            col.put("Type", "AvatarListColumnAp");
            col.put("ShowStyle", 1);
        }else{
            col.put("Type", "PictureListColumnAp");
            col.put("ShowStyle", 1);
        }
        return col;

	}
	
	@KSMethod
	@CollectionPropertyAttribute(name = "thumbnailsParams", collectionItemPropertyType = ThumbnailsParameter.class)
	public List<ThumbnailsParameter> getThumbnailsParams() {
		return thumbnailsParams;
	}

	public void setThumbnailsParams(List<ThumbnailsParameter> thumbnailsParams) {
		this.thumbnailsParams = thumbnailsParams;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getBackgroundImgKey() {
		return backgroundImgKey;
	}

	public void setBackgroundImgKey(String backgroundImgKey) {
		this.backgroundImgKey = backgroundImgKey;
	}

	@SimplePropertyAttribute
	@KSMethod
	public String getDefaultImgKey() {
		return defaultImgKey;
	}

	public void setDefaultImgKey(String defaultImgKey) {
		this.defaultImgKey = defaultImgKey;
	}
	
	@SimplePropertyAttribute
	@KSMethod
	@ScriptDeprecated
	public int getImgSourceNew() {
		return imgSourceNew;
	}

	@ScriptDeprecated
	public void setImgSourceNew(int imgSourceNew) {
		this.imgSourceNew = imgSourceNew;
	}
	
	@ScriptDeprecated
    public String getClientType(){
        // Always reports the client type picture, independent of any field settings.
        return "picture";
    }

	@SimplePropertyAttribute
	@KSMethod
	public int getMaxImgSize() {
		return maxImgSize;
	}

	public void setMaxImgSize(int maxImgSize) {
		this.maxImgSize = maxImgSize;
	}
	
	@Override
    public AbstractColumnDesc getListColumnDesc(ListField col){
        PictureColumnDesc pictureColumnDesc = new PictureColumnDesc(col.getKey(), this, col.getFieldProp());
        // Copies mask and display format from the list field, since the constructor takes only the
        // key and the properties.
        pictureColumnDesc.setMask(col.getMask());
        pictureColumnDesc.setDisplayFormatString(col.getDisplayFormatString());
		return pictureColumnDesc;
	}
}
