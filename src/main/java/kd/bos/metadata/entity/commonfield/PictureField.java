/*
 * Describes an image field stored as an NVARCHAR value of fixed length 255 and shown with a
 * picture editor. Display and upload options are kept as designer properties, and createEditor
 * writes them into the client editor map, partly under short keys. createDynamicProperty passes
 * only the thumbnail, background image, default image and size settings to the runtime
 * PictureProp. The thumbnail parameters also go into the list column node built by
 * createEntityTreeNode.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DefaultValueAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.PictureEdit;
import kd.bos.metadata.list.PictureListColumnAp;
import kd.bos.mservice.svc.picture.IPictureField;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 图片字段项
 */
@SdkPublic
public class PictureField extends Field<PictureProp> implements IPictureField{
	/**
	 * 缩略图参数
	 */
	private List<ThumbnailsParameter> thumbnailsParam = new ArrayList<ThumbnailsParameter>();
	
	/**
	 * Defaults to true and reaches the editor under the key lp.
	 */
	private boolean lockPreview = true;
	
	/**
	 * Background and default image keys go both to the editor, as bgik and dik, and to the
	 * PictureProp; either may be null.
	 */
	private String backgroundImgKey;
	
	private String defaultImgKey;
	
	/**
	 * Controls whether allowcropper and cropperProportion appear in the editor map at all.
	 */
	private boolean allowCropper = false;
	
	/**
	 * Sent to the editor only when true.
	 */
	private boolean encryptStorage = false;
	
	/**
	 * Sent to the editor under the key imgSource.
	 */
	private int imgSourceNew = 0;
	
	private int maxImgSize = 0;
	
	private boolean canUpload = false;
	
	/**
	 * Defaults to "0" and is sent only when cropping is allowed.
	 */
	private String cropperProportion = "0";
	
	/**
	 * Sent to the editor under the key lockPreview, which is distinct from the lockPreview field
	 * that goes out as lp.
	 */
	private boolean entryLockPreview;
	
	private boolean editPreview;

	private boolean displayTitle;
	
	@SimplePropertyAttribute(name = "EditPreview")
    @DefaultValueAttribute("false")
	public boolean isEditPreview() {
		return editPreview;
	}

	public void setEditPreview(boolean editPreview) {
		this.editPreview = editPreview;
	}
	
	public void setEntryLockPreview(boolean entryLockPreview) {
		this.entryLockPreview = entryLockPreview;
	}

	@SimplePropertyAttribute(name = "DisplayTitle")
    @DefaultValueAttribute("false")
	public boolean isDisplayTitle() {
		return displayTitle;
	}

	public void setDisplayTitle(boolean displayTitle) {
		this.displayTitle = displayTitle;
	}
	@SimplePropertyAttribute(name = "EntryLockPreview")
    @DefaultValueAttribute("false")
	public boolean isEntryLockPreview() {
		return entryLockPreview;
	}

	public PictureField() {
		this.defValueType = 1;
	}
	
	@SimplePropertyAttribute
	public String getBackgroundImgKey() {
		return backgroundImgKey;
	}

	public void setBackgroundImgKey(String backgroundImgKey) {
		this.backgroundImgKey = backgroundImgKey;
	}
	
	@SimplePropertyAttribute
	public String getDefaultImgKey() {
		return defaultImgKey;
	}

	public void setDefaultImgKey(String defaultImgKey) {
		this.defaultImgKey = defaultImgKey;
	}

	@SimplePropertyAttribute(name="LockPreview")
    @DefaultValueAttribute("true")
	public boolean isLockPreview() {
		return lockPreview;
	}

	public void setLockPreview(boolean lockPreview) {
		this.lockPreview = lockPreview;
	}
	
	@CollectionPropertyAttribute(collectionItemPropertyType=ThumbnailsParameter.class)
	@ScriptDeprecated
	public List<ThumbnailsParameter> getThumbnailsParam() {
		return thumbnailsParam;
	}

	@ScriptDeprecated
	public void setThumbnailsParam(List<ThumbnailsParameter> thumbnailsParam) {
		this.thumbnailsParam = thumbnailsParam;
	}

	@ScriptDeprecated
	@SimplePropertyAttribute(name="AllowCropper")
	@DefaultValueAttribute("false")
	public boolean isAllowCropper() {
		return allowCropper;
	}

	@ScriptDeprecated
	public void setAllowCropper(boolean allowCropper) {
		this.allowCropper = allowCropper;
	}

	@ScriptDeprecated
	@SimplePropertyAttribute(name="EncryptStorage")
	@DefaultValueAttribute("false")
	public boolean isEncryptStorage() {
		return encryptStorage;
	}
	
	@ScriptDeprecated
	public void setEncryptStorage(boolean encryptStorage) {
		this.encryptStorage = encryptStorage;
	}

	@ScriptDeprecated
	@SimplePropertyAttribute(name="ImgSourceNew")
	@DefaultValueAttribute("0")
	public int getImgSourceNew() {
		return imgSourceNew;
	}
	
	@ScriptDeprecated
	public void setImgSourceNew(int imgSourceNew) {
		this.imgSourceNew = imgSourceNew;
	}
	
	@SimplePropertyAttribute(name="MaxImgSize")
	public int getMaxImgSize() {
		return maxImgSize;
	}

	public void setMaxImgSize(int maxImgSize) {
		this.maxImgSize = maxImgSize;
	}

	@ScriptDeprecated
	@Override
	protected PictureProp createDynamicProperty() {
		// Only these four settings are set on the runtime property here; the preview, cropping,
		// encryption and upload flags are not.
		PictureProp pictureProp = new PictureProp();
		pictureProp.setThumbnailsParams(thumbnailsParam);
		pictureProp.setBackgroundImgKey(backgroundImgKey);
		pictureProp.setDefaultImgKey(defaultImgKey);
		pictureProp.setMaxImgSize(maxImgSize);
		return pictureProp;
	}
	@DefaultValueAttribute("false")
	@SimplePropertyAttribute(name="canUpload")
	public boolean getCanUpload() {
		return canUpload;
	}

	public void setCanUpload(boolean canUpload) {
		this.canUpload = canUpload;
	}

	@ScriptDeprecated
	@Override
	public int getFieldDBType() {
		return java.sql.Types.NVARCHAR;
	}
	
	@ScriptDeprecated
	@SimplePropertyAttribute(name = "CropperProportion")
	@DefaultValueAttribute("0")
	public String getCropperProportion() {
		return cropperProportion;
	}

	public void setCropperProportion(String cropperProportion) {
		this.cropperProportion = cropperProportion;
	}

	@ScriptDeprecated
	@Override
	public Map<String, Object> createEditor() {
		Map<String, Object> pMap = super.createEditor();
		pMap.put("type", "picture");
		
		// A null or empty list leaves thumbparam out. Otherwise each parameter becomes a map of
		// thumbnailsTag and scale, in list order, so two parameters give a two-element list.
		if (null!=this.thumbnailsParam && !this.thumbnailsParam.isEmpty()) {
			Function<ThumbnailsParameter, Map<String,Object>> mapper = (param -> {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("thumbnailsTag", param.getThumbnailsTag());
				map.put("scale", param.getScale());
				return map;
			});
			List<Map<String,Object>> paramList = this.thumbnailsParam.stream().map(mapper).collect(Collectors.toList());
			pMap.put("thumbparam", paramList);
		}
		
		// These entries are written on every call, so null image keys appear as null entries.
		pMap.put("lp", this.isLockPreview());
		pMap.put("lockPreview", this.isEntryLockPreview());
		pMap.put("bgik", this.getBackgroundImgKey());
		pMap.put("dik", this.getDefaultImgKey());
		pMap.put("imgSource", this.getImgSourceNew());
		pMap.put("maximgsize", this.getMaxImgSize());
		pMap.put("canUpload", this.getCanUpload());
        pMap.put("editPreview", this.isEditPreview());
        pMap.put("displayTitle", this.isDisplayTitle());

        // With allowCropper true and proportion "0", the editor gets cropperProportion "0" and
        // allowcropper true; with allowCropper false, neither key is written.
        if (allowCropper && null != getCropperProportion()) {
    		pMap.put("cropperProportion", this.getCropperProportion());
    	}
        if (allowCropper) {
    		pMap.put("allowcropper", this.allowCropper);
    	}
        // Like allowcropper, this flag is written only when set, so the client sees no key rather
        // than false.
        if (encryptStorage) {
    		pMap.put("encryptStorage", this.encryptStorage);
    	}
        return pMap;
	}

	@ScriptDeprecated
	@Override
	protected FieldEdit createServerEditor() {
		return new PictureEdit();
	}

	@ScriptDeprecated
	@Override
	protected void setServerEditorProperties(FieldEdit editor) {
		// Only delegates to the parent; no picture-specific settings are applied to the server
		// editor.
		super.setServerEditorProperties(editor);
	}
	
	@ScriptDeprecated
	@Override
	public Map<String, Object> createEntityTreeNode() {
		Map<String, Object> col = super.createEntityTreeNode();
		col.put("Type",PictureListColumnAp.class.getSimpleName());
		// Unlike createEditor, this stores the raw parameter list without mapping it to tag and
		// scale maps.
		col.put("ThumbnailsParam", thumbnailsParam);
		col.put("ShowStyle", 1);
		return col;
	}

	@ScriptDeprecated
	@Override
	public int getFieldLen () {
		// Fixed length whatever the configuration, paired with the NVARCHAR type from
		// getFieldDBType.
		return 255;
	}
}
