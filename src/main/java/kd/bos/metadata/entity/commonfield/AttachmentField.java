/*
 * Describes a multi-value attachment field whose values live in a nested child type keyed by the
 * field key and stored in the field's own table. Upload settings are held as designer properties.
 * createEditor pushes them to the client editor map, and createDynamicProperty copies them onto
 * the runtime AttachmentProp. createDynamicProperty first builds the nested type through
 * registerProperties, which adds a long primary key and a base-data reference resolved from the
 * fixed base entity id. The table name decides both the type alias and whether the nested data is
 * ignored by the database layer.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件字段项
 */
@SdkPublic
public class AttachmentField extends MulBasedataField implements IAttachmentField {

	private static final long serialVersionUID = -5873115300487371912L;
		
	/**
	 * Defaults to 20. createEditor treats 20 like 0 and leaves maxatmsize out of the editor map
	 * unless fileSizeLimit is set.
	 */
	private int maxAtmSize = 20;
	
	/**
	 * Zero sends no count limit to the editor; any other value goes out as maxatmcount.
	 */
	private int maxAtmCount = 0;

	private String extendName;
	/**
	 * When non-zero, this takes precedence over maxAtmSize as the editor's maxatmsize value.
	 */
	private int fileSizeLimit = 0;
	
	private boolean checkDuplicateFileName = false;
	private String sortField = "uploadTime";
	private String sortType = "ASC";
	private boolean dragAtm = false;
	/**
	 * Always sent to the editor as imgCompThr, zero included.
	 */
	private int compressionThreshold = 0;
	
	@ScriptDeprecated
	@SimplePropertyAttribute
	public int getCompressionThreshold() {
		return compressionThreshold;
	}

	@ScriptDeprecated
	public void setCompressionThreshold(int compressionThreshold) {
		this.compressionThreshold = compressionThreshold;
	}
	
	@ScriptDeprecated
	@SimplePropertyAttribute(name="checkDuplicateFileName")
	public boolean getCheckDuplicateFileName() {
		return checkDuplicateFileName;
	}

	@ScriptDeprecated
	public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
		this.checkDuplicateFileName = checkDuplicateFileName;
	}
	
	@ScriptDeprecated
	@SimplePropertyAttribute
	public String getSortField() {
		return sortField;
	}

	@ScriptDeprecated
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	@ScriptDeprecated
	@SimplePropertyAttribute
	public String getSortType() {
		return sortType;
	}

	@ScriptDeprecated
	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	@SimplePropertyAttribute
	public String getExtendName() {
		return extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@SimplePropertyAttribute
	public int getMaxAtmSize() {
		return maxAtmSize;
	}

	@ScriptDeprecated
	public void setMaxAtmSize(int maxAtmSize) {
		this.maxAtmSize = maxAtmSize;
	}

	@SimplePropertyAttribute
	public int getFileSizeLimit() {
		return fileSizeLimit;
	}

	@ScriptDeprecated
	public void setFileSizeLimit(int fileSizeLimit) {
		this.fileSizeLimit = fileSizeLimit;
	}

	@SimplePropertyAttribute
	public int getMaxAtmCount() {
		return maxAtmCount;
	}
	
	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}
	
	@ScriptDeprecated
	@SimplePropertyAttribute
	public boolean getDragAtm() {
		return dragAtm;
	}
	
	@ScriptDeprecated
	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}

    @SimplePropertyAttribute
	public String getBaseEntityId() {
		// Fixed id of the base-data entity that attachment rows reference; registerProperties
		// turns it into an entity number through MetadataDao.
		return "/DRX3P3X14ZL";
	}

	@CollectionPropertyAttribute(collectionItemPropertyType = RefProp.class)
	public List<RefProp> getRefProps() {
		return attRefProps();
	}
	
	
	/**
	 * Builds a fresh list on every call, holding the fixed set of attachment attribute names
	 * exposed as reference properties.
	 */
	private List<RefProp> attRefProps() {
		
		List<RefProp> refProps = new ArrayList<RefProp>();
		refProps.add(new RefProp("name"));
		refProps.add(new RefProp("size"));
		refProps.add(new RefProp("uid"));
		refProps.add(new RefProp("url"));
		refProps.add(new RefProp("previewurl"));
		refProps.add(new RefProp("type"));
		refProps.add(new RefProp("creator"));
		refProps.add(new RefProp("createtime"));
		refProps.add(new RefProp("modifytime"));
		refProps.add(new RefProp("description"));
		refProps.add(new RefProp("status"));
		refProps.add(new RefProp("pageid"));
		refProps.add(new RefProp("tempfile"));
		refProps.add(new RefProp("filesource"));
		refProps.add(new RefProp("dragseq"));
		return refProps;
	}
	

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();

        // Size limit precedence: fileSizeLimit 50 sends 50; fileSizeLimit 0 with maxAtmSize 30
        // sends 30; fileSizeLimit 0 with maxAtmSize 20 or 0 sends nothing.
        if (getFileSizeLimit() != 0) {
            editor.put("maxatmsize", getFileSizeLimit());
        } else if (getMaxAtmSize() != 0 && getMaxAtmSize() != 20) {
            editor.put("maxatmsize", getMaxAtmSize());
        }
        
        if (getMaxAtmCount() != 0) {
            editor.put("maxatmcount", getMaxAtmCount());
        }
        
        // These keys are written on every call; ext is null when no extension name was set.
        editor.put("type", "attachmentfield");
        editor.put("ext", getExtendName());
        editor.put("checkDuplicateFileName", getCheckDuplicateFileName());
        editor.put("sortField", getSortField());
        editor.put("sortType", getSortType());
        
        editor.put("imgCompThr", getCompressionThreshold());
        editor.put("dragAtm", getDragAtm());
        return editor;
    }

	@Override
	protected FieldEdit createServerEditor() {
		AttachmentEdit attEdit = new AttachmentEdit();
		attEdit.setTableName(this.getTableName());
		return attEdit;
	}
	
	@Override
	protected AttachmentProp createDynamicProperty() {
		// The nested row type is named after the field key. With a blank table name it is marked
		// db-ignored and gets an empty route key; otherwise it uses the entity's route key.
		DynamicObjectType type = new DynamicObjectType(this.getKey());
		type.setAlias(this.getTableName());// 设置别名
		type.setDbIgnore(StringUtils.isBlank(this.getTableName()));
		type.setDBRouteKey(StringUtils.isNotBlank(this.getTableName()) ? entityMetadata.getDBRouteKey() : "");
		// Registers the key and base-data columns on the type before the type is wrapped in the
		// AttachmentProp.
		this.registerProperties(type);
		AttachmentProp prop = new AttachmentProp(getKey(), type);
		// Copies the designer's limits, sort settings, duplicate-name check and drag flag onto the
		// runtime property.
		prop.setMaxAtmCount(this.getMaxAtmCount());
		prop.setMaxAtmSize(this.getMaxAtmSize());
		prop.setFileSizeLimit(this.getFileSizeLimit());
		prop.setExtendName(this.getExtendName());
		prop.setSortField(this.getSortField());
		prop.setSortType(this.getSortType());
		prop.setCheckDuplicateFileName(this.getCheckDuplicateFileName());
		prop.setDragAtm(this.getDragAtm());
		return prop;
	}
	
	protected void registerProperties(DynamicObjectType type) {
		// Primary key of each attachment row, named FPKID with the column alias fpkid.
		DynamicSimpleProperty pkProp = new LongProp(); 
		pkProp.setName("FPKID");
		pkProp.setPrimaryKey(true);
		pkProp.setAlias("fpkid");
		type.registerSimpleProperty(pkProp);
		
		//附件必须含有基础资料附件实体的某个实体来标识该文件的类型
		BasedataProp baseProp = new BasedataProp();
		// The base entity id is mapped to its entity number, and that number is what the base-data
		// property stores as its base entity id.
		String number = MetadataDao.getEntityNumberById(this.getBaseEntityId());
		baseProp.setBaseEntityId(number);
		baseProp.setAlias("FBasedataId");
		baseProp.setName("fbasedataid");
		// Marked db-ignored, so the persistence layer skips this reference.
		baseProp.setDbIgnore(true);
		type.addProperty(baseProp);
		
		getRefProps();
	}
	
	@Override
	protected void setDynamicProperty(MulBasedataProp prop) {
		// Applies the parent's setup, then puts on the collection property the same alias and
		// db-ignore rule that createDynamicProperty puts on its nested type.
		super.setDynamicProperty(prop);
		prop.setAlias(this.getTableName());// 设置别名
		prop.setDbIgnore(StringUtils.isBlank(this.getTableName()));
	}

}
