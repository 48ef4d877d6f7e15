/*
 * Opens a modal mobile upload form for one row of an attachment column in a mobile table.
 * Registered listeners first fill a shared BeforeShowAttachmentsArgs, and builderCusMap then turns
 * it into the form's custom parameters. Those parameters carry the attachment ids, logging and
 * bill identifiers, and upload limits. When a mobile table field is bound, the ids and limits come
 * from the model's field value and its AttachmentProp instead of from the listener args.
 */
package kd.bos.form.mcontrol.mobtable.tablecolumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeShowAttachmentsArgs;
import kd.bos.form.control.events.IAttachmentMobTableColumnListener;
import kd.bos.mservice.svc.attach.IAttachmentMobTableColumn;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentMobTableColumn extends MobTableColumn implements IAttachmentMobTableColumn {

	private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
	
	private static final String LOG_APPID = "logAppId";
	private static final String LOG_ENTITY_NUM = "logEntityNum";
	private static final String BILL_PK_ID = "billPkId";
	private static final String ATT_KEY = "attKey";
	private static final String ATT_BILLNO = "billno";
	/**
	 * Listeners run in registration order and all receive the same args object, so a later
	 * listener sees, and can overwrite, what an earlier one set.
	 */
	private List<IAttachmentMobTableColumnListener> listenerList = new ArrayList<>(2);
	
	public void addAttachmentMobTableColumnListener(IAttachmentMobTableColumnListener listener){
		listenerList.add(listener);
	}
	
	/**
	 * putIfAbsent keeps any editor type the parent already supplied; the attachment field type is
	 * used only when none is present.
	 */
	@Override
	protected Map<String, Object> createEditor() {
		Map<String, Object> editor = super.createEditor();
		editor.putIfAbsent("type", "attachmentfield");
		return editor;
	}
	
	public void openMobEntryUploadView(int row, boolean lock) {
		FormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setFormId(ATT_FIELD_MOB);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		
		// Listeners must run before builderCusMap, because that method reads the ids and limits
		// they place in args.
		BeforeShowAttachmentsArgs args = new BeforeShowAttachmentsArgs(this.getKey(), row);
		for (IAttachmentMobTableColumnListener listener : listenerList) {
			listener.beforeShowAttachments(args);
		}
		
		Map<String,Object> value = builderCusMap(row, lock, args);
		formShowParameter.setCustomParams(value);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * Builds the parameter map handed to the upload form; lock is passed through unchanged and
	 * attKey lets the form identify which column it belongs to.
	 */
	private Map<String, Object> builderCusMap(int row,boolean lock,BeforeShowAttachmentsArgs args) {
		Map<String,Object> value = new HashMap<>(16);
        value.put("lock",lock);
        List<Long> attachmentIds = args.getAttachmentIds();
        // With no bound field, the ids are whatever listeners put in args, possibly none.
        if(StringUtils.isBlank(this.getMobTableField()))
        	value.put("attIds", attachmentIds);
        else {
        	// With a bound field, the row's value is cast to a collection and each element's
        	// fbasedataid_id is collected, e.g. two stored attachments give a two-element attIds
        	// list; ids from the listener args are ignored in this branch.
        	DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(getMobTableField(), row);
        	List<Object> list = new ArrayList<Object>();
        	for (DynamicObject dynamicObject : dynamicObjectCollection) {
        		list.add(dynamicObject.get("fbasedataid_id"));
			}
        	value.put("attIds",list);
        }
            
		FormConfig formConfig = FormMetadataCache.getFormConfig(getModel().getDataEntityType().getName());
		String logEntityNum = formConfig.getEntityTypeId();
		value.put(LOG_ENTITY_NUM,logEntityNum);
		value.put(LOG_APPID,formConfig.getAppId());
		Object pkValue = getModel().getDataEntity().getPkValue();
		// An entity without a primary key is sent as an empty string rather than null.
		value.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
		value.put(ATT_KEY,this.getKey());
		String billno = "";
		MainEntityType dataEntityType = getModel().getDataEntityType();
		// The bill number is read only for bill entities that declare a non-blank bill-number
		// field; every other case sends an empty string.
		if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo()))
			billno = getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
		value.put(ATT_BILLNO,billno);
        // Upload limits follow the same split as the ids: listener args when unbound, the field's
        // property when bound.
        if(StringUtils.isBlank(this.getMobTableField())) {
        	value.put("maxAtmCount",args.getMaxAtmCount());
        	value.put("maxAtmSize", args.getMaxAtmSize());
        	value.put("extendName", args.getExtendName());
        	value.put("sortField", args.getSortField());
        	value.put("sortType", args.getSortType());
        	value.put("checkDuplicateFileName", args.isCheckDuplicateFileName());
        }else {
        	IDataEntityProperty property = this.getModel().getProperty(this.getMobTableField());
        	// If the bound property is not an AttachmentProp, no limit keys are added to the map
        	// at all.
        	if(property instanceof AttachmentProp){
        		AttachmentProp prop = ((AttachmentProp) property);
				value.put("maxAtmCount",prop.getMaxAtmCount());
				value.put("maxAtmSize", prop.getMaxAtmSize());
				value.put("extendName", prop.getExtendName());
				value.put("sortField", prop.getSortField());
				value.put("sortType", prop.getSortType());
				value.put("checkDuplicateFileName", prop.getCheckDuplicateFileName());
        	}
        }
		return value;
	}

}
