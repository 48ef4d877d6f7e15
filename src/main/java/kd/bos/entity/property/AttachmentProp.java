/*
 * Describes an attachment field as a multi-select base-data property, holding upload limits,
 * allowed extensions, duplicate-name checking, sort order and drag settings that the getters
 * marked with SimplePropertyAttribute expose as metadata. setFieldValue rebuilds the field's
 * collection from an array of ids: it batch-loads the referenced objects through the model,
 * replaces the collection rows in place, and reports the old and new rows through
 * onPropertyChanged.
 */
package kd.bos.entity.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 附件字段属性
 * 
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.entity.property.AttachmentProp")
@SdkPublic
public class AttachmentProp extends MulBasedataProp implements IAttachmentProp {
	private static final long serialVersionUID = -5909926786005260638L;

	/**
	 * Defaults to 20, while maxAtmCount and fileSizeLimit start at 0.
	 */
	private int maxAtmSize = 20;
	
	private int maxAtmCount = 0;

	private int fileSizeLimit = 0;

	private String extendName;

    private boolean checkDuplicateFileName = false;
    
    /**
     * Attachments sort by uploadTime ascending unless sortField and sortType are set.
     */
    private String sortField = "uploadTime";
    
    private String sortType = "ASC";
    
    private boolean dragAtm = false;
    
	@ScriptDeprecated
	public AttachmentProp(){
		super();
	}
	
	@ScriptDeprecated
	public AttachmentProp(String name, DynamicObjectType dynamicItemPropertyType) {
		super(name, dynamicItemPropertyType);
	}
	
	@ScriptDeprecated
	public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
		Map<Object, DynamicObject> refBase_DynObj = null;
		// Any non-array value, including null or a single id, yields an empty map, so the loop
		// below adds nothing and the field ends up cleared.
		if (value instanceof Object[]) {
			DynamicObjectType dt = this.getRefBaseProp().getComplexType();
			Object[] ids = (Object[]) value;
			refBase_DynObj = model.loadReferenceDataBatch(dt, ids);
		}
		else {
			refBase_DynObj = new HashMap<Object, DynamicObject>();
		}

		DynamicObjectCollection objs = (DynamicObjectCollection) this.getValueFast(dataEntity);
		
		// The snapshot is taken before the clear so the change event can compare against the rows
		// the field held.
		Object oldValue = objs.clone();

		// Clearing the same collection object rather than assigning a new one keeps the instance
		// already held by the data entity.
		objs.clear();

		for (Map.Entry<Object, DynamicObject> entry : refBase_DynObj.entrySet()) {
			DynamicObject bsdObj = entry.getValue();
			// Each map entry becomes a new row of the collection's item type, holding the loaded
			// object under fbasedataid and its map key under fbasedataid_id.
			DynamicObject newObj = new DynamicObject(this.getDynamicCollectionItemPropertyType());
			newObj.set("fbasedataid", bsdObj);
			newObj.set("fbasedataid_id", entry.getKey());
			objs.add(newObj);
		}
		
		// Called only once, after every row is added, with the pre-clear clone as the old value.
		this.onPropertyChanged((DynamicObject) dataEntity, objs, oldValue);
		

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

	@SimplePropertyAttribute
	public String getExtendName() {
		return extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

    @SimplePropertyAttribute(name = "checkDuplicateFileName")
    public boolean getCheckDuplicateFileName() {
        return checkDuplicateFileName;
    }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
        this.checkDuplicateFileName = checkDuplicateFileName;
    }
    

	@SimplePropertyAttribute
	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	
	@SimplePropertyAttribute
	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	@SimplePropertyAttribute
	public boolean getDragAtm() {
		return dragAtm;
	}

	@ScriptDeprecated
	public void setDragAtm(boolean dragAtm) {
		this.dragAtm = dragAtm;
	}

}
