package kd.bos.form.field;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.attachment.util.AttachmentCommonUtils;
import kd.bos.attachment.util.CacheKey;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.attachment.util.AttachmentManageUtil;
import kd.bos.form.attachment.util.AttachmentPreviewUtil;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachBtnOption;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.AttachmentDownLoadEvent;
import kd.bos.form.control.events.AttachmentDownloadListener;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.AttachmentPreviewEvent;
import kd.bos.form.control.events.AttachmentPreviewListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.MapUtils;

/**
 * Control for an attachment field whose value is a collection of rows, each row holding a
 * bd_attachment object under "fbasedataid"; it inherits model and view access from MulBasedataEdit
 * and answers client calls such as postBack, beforeRemove, mark, rename and previewByNewTab.
 */
@SdkPublic
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.AttachmentEdit")
public class AttachmentEdit extends MulBasedataEdit implements IAttachmentEdit {
	private static final Log log = LogFactory.getLog(AttachmentEdit.class);
	/**
	 * Ordering number for each attachment; setBillProperty writes it into client maps,
	 * afterReOrder writes it into attachment objects, and getCacheAttachIds reads it to decide the
	 * order of the ids written back into the field.
	 */
	private static final String DRAG_SEQ="dragseq";
	private static final String BOS_SVC_METADATA = "bos-svc-metadata";
	private static final String ATT_DELETE = "delete";
	private static final String ATT_STATUS = "status";
	private static final String ATT_UID = "uid";
	private static final String ATT_URL = "url";
	private static final String ATT_TYPE = "type";
	private static final String ATT_SIZE = "size";
	private static final String ATT_PREVIEW_URL = "previewurl";
	private static final String ATT_TEMPFILE = "tempfile";
    private static final String ATT_CREATOR = "creator";
    private static final String ATT_DESCRIPTION = "description";
    private static final String ATT_NAME = "name";
    private static final String ATT_MD5 = "md5";
    private static final String ISCHANGED = "isChanged";
    private static final String ROW_INDEX = "rowIndex";
	private static final String ATT_MSG = "msg";
	private static final String CAN_REMOVE = "canRemove";
	private static final String ATT_UPLOADING = "uploading";
	private static final String ATT_SUCCESS = "success";
	private static final String ATT_ERROR = "error";
	private static final String ATT_CANCEL = "canceled";

	/**
	 * Stored status codes on attachment objects; getAttObjs keeps only code B or the word
	 * "success", and rewrites B to "success" before the object reaches the client.
	 */
	private static final String ATT_UPLOADING_STATUS = "A";
	private static final String ATT_SUCCESS_STATUS = "B";
	private static final String ATT_ERROR_STATUS = "C";
	private static final String ATT_CANCEL_STATUS = "D";
	/**
	 * Form id of the modal upload view opened for entry-grid rows; when the current view has this
	 * entity id, context such as bill id and attachment key is read from the form's custom
	 * parameters instead of from the model.
	 */
	private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
	/**
	 * Action id put on the upload view's close callback; closedCallBack ignores any callback with
	 * a different action id.
	 */
	private static final String ATT_ENTRYGRID_CLOSEBACK_KEY = "entrygridattachment";
	/**
	 * Form id of the mobile attachment upload page; it is treated like the entry upload view when
	 * reading context, and counts as a mobile client when its parent view is a mobile view.
	 */
	private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
	/**
	 * Entity queried by uid in genDeleteAttIds and getAttachmentsByUids to find attachment
	 * records.
	 */
	private static final String ATT_ENTITYID = "bd_attachment";
	private static final String ATT_ID = "id";
	
	/**
	 * Value of the tempfile flag that getAttObjs treats as a stored file whose download url must
	 * be rebuilt from its path.
	 */
	private  static final int ATT_OFFICIAL = 1;
	private static final String ENTITY_NUM = "entityNum";
	private static final String LOG_ENTITY_NUM = "logEntityNum";
	private static final String LOG_APPID = "logAppId";
	private static final String APPID = "appid";
	private static final String BILL_PK_ID = "billPkId";
	private static final String ATT_KEY = "attKey";
	private static final String ATT_BILLNO = "billno";
	private static final String BILL_ENTRY_PKID = "billentrypkid";
	

	private static final String IS_FROM_SUB_ENTRY = "isFromSubEntry";
	private static final String DOWNLOAD_DO = "download.do";
	private static final String PREVIEW_DO = "preview.do";
	private static final String PREVIEWURL = "previewurl";
	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
	/**
	 * Fragments that rename rejects in the base file name once the extension has been split off;
	 * the list is built by splitting on commas, so each element is one fragment.
	 */
	private static final String[] SPECIAL_SYMBOLARRAY = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");

	/**
	 * Read from the system setting when the control is created; getBindingValue passes it to the
	 * check that decides whether the mobile upload button is added.
	 */
	private boolean isAllowMobUpload = AttachmentCommonUtils.isAllowMobUpload();

	/**
	 * Created lazily by getAttachmentModel; reach it through that getter, since the field itself
	 * starts as null.
	 */
	private IAttachmentFieldModel attachmentModel;

	private String tableName;
	
	/**
	 * Set only by deleteAttachments after a removal succeeds and never set back to false in this
	 * class, so once a delete has happened postBack and closedCallBack keep clearing change flags
	 * on every later call.
	 */
	private boolean hasDelete = false;
	
	/**
	 * Passed to the entry upload view as "uploadProgressBar" when openEntryUploadView builds its
	 * parameters.
	 */
	private boolean uploadProgressBar=false;
	
	/**
	 * Listener lists are plain ArrayLists filled by the add methods below and fired in insertion
	 * order by the matching client actions.
	 */
	protected List<BeforeAttachmentUploadListener> beforeUploadListeners = new ArrayList<>(10);
	protected List<BeforeAttachmentRemoveListener> beforeRemoveListeners = new ArrayList<>(10);
	protected List<AttachmentMarkListener> markListeners = new ArrayList<>(10);
	protected List<AttachmentDownloadListener> downloadListener = new ArrayList<>(10);
	protected List<AttachmentPreviewListener> previewListener = new ArrayList<>(10);
	protected List<AttachmentOperaClickListener> operaClickListener = new ArrayList<>(10);

	/**
	 * Appends without a duplicate check, so a listener registered twice is fired twice; the same
	 * holds for the other add methods.
	 */
	@KSMethod
	public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
		beforeUploadListeners.add(listener);
	}

	@KSMethod
	public void addBeforeRemoveListener(BeforeAttachmentRemoveListener listener) {
		beforeRemoveListeners.add(listener);
	}

	@KSMethod
	public void addMarkListener(AttachmentMarkListener listener) {
		markListeners.add(listener);
	}

	@KSMethod
	public void addDownloadListener(AttachmentDownloadListener listener) {
		downloadListener.add(listener);
	}

	@KSMethod
	public void addPreviewListener(AttachmentPreviewListener listener) {
		previewListener.add(listener);
	}

	@KSMethod
	public void addOperaClickListener(AttachmentOperaClickListener listener) {
		operaClickListener.add(listener);
	}

	@KSMethod
	@ScriptDeprecated
	public IAttachmentFieldModel getAttachmentModel() {
		// The model class is created by name through TypesContainer on first use and then reused
		// for every later call on this control instance.
		if (attachmentModel == null) {
			attachmentModel = (IAttachmentFieldModel) TypesContainer
					.createInstance("kd.bos.mvc.attachment.AttachmentFieldModel");
		}
		return attachmentModel;
	}

	@SimplePropertyAttribute
	public String getTableName() {
		return this.tableName;
	}

	@ScriptDeprecated
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	@SimplePropertyAttribute(name="UploadProgressBar")
	public boolean isUploadProgressBar() {
		return uploadProgressBar;
	}


	public void setUploadProgressBar(boolean uploadProgressBar) {
		this.uploadProgressBar = uploadProgressBar;
	}


	@ScriptDeprecated
	public boolean isAllowMobUpload() {
		return isAllowMobUpload;
	}

	@ScriptDeprecated
	public void setAllowMobUpload(boolean isAllowMobUpload) {
		this.isAllowMobUpload = isAllowMobUpload;
	}

	@ScriptDeprecated
	public void beforeUpload(List<Map<String, Object>> attachs) {
		// A null or empty list returns before the permission check, so nothing is fired and
		// nothing is added to the uploading cache.
		if (CollectionUtils.isEmpty(attachs)) {
			return;
		}
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		// Checks the upload permission item for the bill resolved by AttachmentKit; when it is
		// denied the method returns without firing listeners or caching uids.
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5SR4NUEJ=", this.getView(), false, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return;
		}
		BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(this, attachs);
		// Listeners see the same attachment list; the uids are cached afterwards in every case
		// where permission was granted.
		AttachmentKit.fireBeforeUpload(this.getKey(), evt, this.beforeUploadListeners, clientViewProxy, this.getView());

		cacheUploadingAttachs(attachs);
	}

	/**
	 * Records the uids of attachments being uploaded in the page cache under "UploadingAtt" plus
	 * the page id, as a JSON list; uploadResult later removes them. For example, with ["u1"]
	 * cached and attachments u1 and u2 arriving, the stored list becomes ["u1","u2"], since
	 * existing uids are skipped.
	 */
	private void cacheUploadingAttachs(List<Map<String, Object>> attachs) {
		IPageCache cache = this.getView().getService(IPageCache.class);
		String cacheKey = "UploadingAtt" + this.getView().getPageId();
		List<String> uploadingAttList = this.getUploadingAttachCacheList(cache, cacheKey);

		for (Map<String, Object> attach : attachs) {
			if (!uploadingAttList.contains((String) attach.get(ATT_UID))) {
				uploadingAttList.add((String) attach.get(ATT_UID));
			}
		}

		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
	}

	/**
	 * Returns the cached list parsed from JSON, or a new empty list when the key has never been
	 * written or has been removed.
	 */
	private List<String> getUploadingAttachCacheList(IPageCache cache, String cacheKey) {
		String uploadingAttJson = cache.get(cacheKey);
		if (uploadingAttJson != null) {
			return SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);
		}
		return new ArrayList<>(10);
	}

	/**
	 * Removes from the uploading-uid cache every attachment whose status is no longer "uploading",
	 * and hands each attachment to AttachmentKit.cacheTempFileParam. For example, cached
	 * ["u1","u2"] plus u1 with status "success" and u2 with status "uploading" leaves ["u2"]; once
	 * the list is empty the key is removed entirely.
	 */
	@ScriptDeprecated
	public void uploadResult(List<Map<String, Object>> attachs) {
		log.info("kd.bos.form.field.AttachmentEdit.uploadResult" + " attachs : "
				+ SerializationUtils.toJsonString(attachs));

		String cacheKey = "UploadingAtt" + this.getView().getPageId();
		IPageCache cache = this.getView().getService(IPageCache.class);
		String uploadingAttJson = cache.get(cacheKey);
		// Without a cached list, for example when beforeUpload never ran or the list was already
		// emptied, the method returns before the temp-file parameters are cached.
		if (uploadingAttJson == null) {
			return;
		}
		List<String> uploadingAttList = SerializationUtils.fromJsonStringToList(uploadingAttJson, String.class);

		for (Map<String, Object> attach : attachs) {
			if (!ATT_UPLOADING.equals(attach.get(ATT_STATUS))) {
				String attUid = (String) attach.get(ATT_UID);
				uploadingAttList.remove(attUid);
			}
			//将要保存的临时文件转发附件到缓存
			AttachmentKit.cacheTempFileParam(attach, this.getView());
		}

		if (uploadingAttList.size() == 0) {
			cache.remove(cacheKey);
		} else {
			cache.put(cacheKey, SerializationUtils.toJsonString(uploadingAttList));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	@ScriptDeprecated
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		log.info("kd.bos.form.field.AttachmentEdit.postBack" + " value : " + SerializationUtils.toJsonString(value)
				+ " , rowIndex : " + rowIndex + " , parentRowIndex : " + parentRowIndex);

		// The key is built from the parent row and row indexes and also registered in the field's
		// key set; for a header field both indexes come in as the client sent them.
		String cachekey = getCacheKey(parentRowIndex, rowIndex);
		List<Map<String, Object>> valueList = (List<Map<String, Object>>) value;

		// For a sub-entry row in a card entry that no longer exists, the whole postback is
		// ignored, so nothing is saved or deleted.
		if(!checkEntryData(valueList)) {
			log.info("AttachmentEdit.checkEntryData entry data is not exist.");
			return;
		};
		//过滤列表中的附件状态上传状态值
		valueList.removeIf(stringObjectMap -> StringUtils.equals(ATT_UPLOADING,String.valueOf(stringObjectMap.get(ATT_STATUS))));
		
		valueList = setBillProperty(valueList);
		// Returns the same list with at most one deleted map removed; when nothing is flagged for
		// deletion the list is unchanged.
		List<Map<String, Object>> saveValue = deleteAttachments(valueList, cachekey, rowIndex);

		List<DynamicObject> attObjs = this.saveTempAttachments(saveValue);

		// Ids from the saved attachments are merged with ids already recorded in view state for
		// this cache key before being set on the field.
		setAttachmentIdString(value, attObjs, rowIndex, parentRowIndex, cachekey);

		//将临时文件缓存到状态缓存中
		this.uploadResult(valueList);
		
		// After a delete the field's business-changed flag on the main data entity is cleared, so
		// the removal alone does not count as a business change.
		if(hasDelete) {
			int attIndex = this.getModel().getProperty(this.getFieldKey()).getOrdinal();
			this.getModel().getDataEntity().getDataEntityState().setBizChanged(attIndex, false);
		}
	}

	/**
	 * 校验附件面板字段所在的分录/子分录的分录数据是否存在
	 */
	private boolean checkEntryData(List<Map<String, Object>> valueList) {
		IDataEntityProperty property = this.getProperty();
		IDataEntityType parent = property.getParent();
		if(kd.bos.util.CollectionUtils.isEmpty(valueList) || !(parent instanceof SubEntryType) || !isCardEntryFiled()) {
			return true;
		}

		Map<String, Object> attachmentInfo = valueList.get(0);
		Object rowId = attachmentInfo.get("rId");
		Object parentRowId = attachmentInfo.get("prId");
		if(rowId == null || parentRowId == null) {
			return true;
		}

		return isExistsData((Long)rowId, (Long)parentRowId);

	}

	/**
	 * Finds the entry row whose instance id equals parentRowId, then looks in its sub-entry rows
	 * for instance id rowId; returns false when either row is gone, for example after the user
	 * deleted the row while an upload was in flight.
	 */
	private boolean isExistsData(Long rowId, Long parentRowId) {
		IDataEntityType subEntryType = this.getProperty().getParent();
		IDataEntityType entryType = subEntryType.getParent();
		DynamicObjectCollection entryDataColl = this.getModel().getEntryEntity(entryType.getName());
		for(DynamicObject entryData : entryDataColl) {
			long instanceId = entryData.getDataEntityState().getInstanceId();
			if(instanceId != parentRowId) {
				continue;
			}
			DynamicObjectCollection subEntryDataColl = entryData.getDynamicObjectCollection(subEntryType.getName());
			for(DynamicObject subEntryData : subEntryDataColl) {
				long subInstanceId = subEntryData.getDataEntityState().getInstanceId();
				if(subInstanceId == rowId) {
					return true;
				}
			}
		}
		return false;
	}


	@ScriptDeprecated
	public void afterReOrder(Map<String, Object> reOrderInfo) {
		AttachmentProp attachmentProp = (AttachmentProp) this.getProperty();
		if (!attachmentProp.getDragAtm()) {
			Object dragAtm = this.getView().getFormShowParameter().getCustomParam("dragAtm");
			if (dragAtm == null)
				return;
			if (!Boolean.parseBoolean(dragAtm.toString()))
				return;
		}
		DynamicObjectCollection dynColl =getAttachColl(reOrderInfo);
		for (int i = 0; i < dynColl.size(); i++) {
			DynamicObject attDyn = (DynamicObject) dynColl.get(i).get("fbasedataid");
			attDyn.set(DRAG_SEQ, i);
		}
		int startIndex = (int) reOrderInfo.get("startIndex");
		int destinationIndex = (int) reOrderInfo.get("destinationIndex");
		if (destinationIndex > startIndex) {
			for (int i = 0; i < dynColl.size(); i++) {
				DynamicObject attDyn = (DynamicObject) dynColl.get(i).get("fbasedataid");
				if (startIndex < i && i < destinationIndex)
					attDyn.set(DRAG_SEQ, i - 1);
				else if (i == startIndex)
					attDyn.set(DRAG_SEQ, destinationIndex - 1);
			}
		}
		if (destinationIndex < startIndex) {
			for (int i = 0; i < dynColl.size(); i++) {
				DynamicObject attDyn = (DynamicObject) dynColl.get(i).get("fbasedataid");
				if (i == startIndex)
					attDyn.set(DRAG_SEQ, destinationIndex);
				else if (i >= destinationIndex && i < startIndex) {
					attDyn.set(DRAG_SEQ, i + 1);
				}
			}
		}
		//排序后的结果
		dynColl.sort(Comparator.comparingInt(o -> o.getDynamicObject("fbasedataid").getInt(DRAG_SEQ)));

		// Ids are read from the attachment objects after sorting, so getCacheAttachIds orders the
		// cached uids by the new dragseq values.
		List<DynamicObject> attObjs = dynColl.stream()
				.map(o -> o.getDynamicObject("fbasedataid")).collect(Collectors.toList());
		
		// When the field sits on the entry upload view form itself, its row on the parent comes
		// from custom parameter "r" and the cache key uses -1 for both indexes.
		if (StringUtils.isNotEmpty(attachmentProp.getParent().getName())
				&& StringUtils.equals(ATT_ENTRYGRID_UPLOADVIEW_FORMID, attachmentProp.getParent().getName())) {

			String cacheKey = getCacheKey(-1, -1);
			// The dragseq values must still be set when this runs, because getCacheAttachIds reads
			// them from attObjs; they are cleared only afterwards.
			Object[] attIds = this.getCacheAttachIds(null, attObjs, cacheKey);
			//设置完成后将排序号置空
			for (DynamicObject dynamicObject : dynColl) {
				dynamicObject.getDynamicObject("fbasedataid").set(DRAG_SEQ, null);
			}
			Object entryRow = this.getView().getFormShowParameter().getCustomParam("r");
			this.getModel().setValue(this.getFieldKey(), attIds, (int) entryRow);
		} else {
			// Header fields use row -1; entry-grid fields use the client's curEntryRow when sent,
			// otherwise the entry's current row.
			int row = !this.isAnyEntryGridField() ? -1 : reOrderInfo.get("curEntryRow") != null ? (Integer) reOrderInfo.get("curEntryRow") : this.getCurrentRowIndex();
			String cacheKey = getCacheKey(-1, row);
			Object[] attIds = this.getCacheAttachIds(null, attObjs, cacheKey);
			//设置完成后将排序号置空
			for (DynamicObject dynamicObject : dynColl) {
				dynamicObject.getDynamicObject("fbasedataid").set(DRAG_SEQ, null);
			}
			// A negative row means a header field, so the value is set without a row index.
			if (row < 0) {
				this.getModel().setValue(this.getFieldKey(), attIds);
			} else {
				this.getModel().setValue(this.getFieldKey(), attIds, row);
			}
		}
	}
	/**
	 * Returns the attachment rows of the field: for entry-grid fields those of the row given by
	 * "curEntryRow" or else the current entry row, otherwise the collection on the main data
	 * entity.
	 */
	private DynamicObjectCollection getAttachColl(Map<String, Object> params){
		DynamicObjectCollection dynColl;
		if (this.isAnyEntryGridField()) {
			String entryKey = this.getEntryKey();
			DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entryKey);
			DynamicObject curEntryRow;
			if(params.get("curEntryRow") != null){
				curEntryRow= entryCollection.get((Integer)params.get("curEntryRow"));
			}else{
				curEntryRow = entryCollection.get(this.getCurrentRowIndex());
			}
			dynColl = (DynamicObjectCollection) curEntryRow.get(this.getFieldKey());
		} else {
			dynColl= (DynamicObjectCollection) this.getModel().getDataEntity().get(this.getFieldKey());
		}
		return dynColl;
	}
	/**
	 * setBillProperty:设置附件数据在附件表新增或更新所需的属性.
	 */
	private List<Map<String, Object>> setBillProperty(List<Map<String, Object>> valueList) {
		String entityNum = "";
		String billPkId = "";
		String attKey = "";
		String billno = "";
		String appId = "";
		
		// The client counts as web only when the request client is not "mobile", the view is not a
		// mobile view, and the view is not the mobile upload page opened from a mobile parent.
		boolean isWeb = !"mobile".equals(RequestContext.get().getClient()) && !(this.getView() instanceof IMobileView)
				&& !(ATT_FIELD_MOB.equals(this.getView().getEntityId())
						&& this.getView().getParentView() instanceof IMobileView);

		String entityId = this.getView().getEntityId();
		// The upload views cannot read the bill from their own model, so they use the custom
		// parameters that openEntryUploadView puts on the form (logEntityNum, billPkId, attKey,
		// billno, logAppId).
		if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) || ATT_FIELD_MOB.equals(entityId)) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
			billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
			attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
			billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
			appId = (String) formShowParameter.getCustomParam(LOG_APPID); 

		} else {
			FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
			entityNum = formConfig.getEntityTypeId();
			appId = formConfig.getAppId();
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			// A bill not yet saved has no primary key, and an empty string is sent instead.
			billPkId = pkValue == null ? "" : pkValue.toString();

			// 单据类型时获取单据编号
			MainEntityType dataEntityType = this.getModel().getDataEntityType();
			// The bill number is read only for bill entity types that name a bill-number field;
			// otherwise it stays empty.
			if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
				billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
			}

			attKey = getKey();

		}
		for (int i = 0; i < valueList.size(); i++) {
			Map<String, Object> attMap = valueList.get(i);
			attMap.put(ENTITY_NUM, entityNum);
			attMap.put(BILL_PK_ID, billPkId);
			attMap.put(ATT_KEY, attKey);
			attMap.put(ATT_BILLNO, billno);
			attMap.put(APPID, appId);
			// 标识是来自web还是mobile
			attMap.put("client", isWeb ? "web" : "mobile");
			if (!attMap.containsKey("filesource")) {
				attMap.put("filesource", 1);
			}
			//将附件原始顺序记录下来
			attMap.putIfAbsent(DRAG_SEQ, i);
		}

		return valueList;
	}

	@ScriptDeprecated
	public void beforeRemove(Map<String, Object> attach) {
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5YJOIS+MJ", this.getView(), true, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return;
		}

		BeforeAttachmentRemoveEvent evt = new BeforeAttachmentRemoveEvent(this, attach);
		for (BeforeAttachmentRemoveListener l : beforeRemoveListeners) {
			l.beforeAttachmentRemove(evt);
		}
		// Stays -1 for header fields, in which case no rowIndex is put in the reply.
		int rowIndex = -1;
		IDataEntityProperty property = this.getProperty();
		if (this.isEntryProperty(property)) {
			rowIndex = this.getCurrentRowIndex();
		}

		Map<String, Object> removeResult = new HashMap<>();
		if (evt.isCancel()) {
			removeResult.put(CAN_REMOVE, Boolean.FALSE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			if (rowIndex != -1) {
				removeResult.put(ROW_INDEX, rowIndex);
			}
			// The message is sent only with a cancel and only when a listener set non-blank text.
			if (StringUtils.isNotBlank(evt.getMsg())) {
				removeResult.put(ATT_MSG, evt.getMsg());
			}
			if (this.isEntryGridField()) {
				removeResult.put("tileAttField", this.getKey());
			}
		} else {
			removeResult.put(CAN_REMOVE, Boolean.TRUE);
			removeResult.put(ATT_UID, attach.get(ATT_UID));
			if (rowIndex != -1) {
				removeResult.put(ROW_INDEX, rowIndex);
			}
			if (this.isEntryGridField()) {
				removeResult.put("tileAttField", this.getKey());
			}
		}

		if (this.isEntryGridField()) {
			clientViewProxy.invokeControlMethod(getEntryControlKey(), "beforeRemove", removeResult);
		} else {
			clientViewProxy.invokeControlMethod(getKey(), "beforeRemove", removeResult);
		}
	}

	@KSMethod
	public void addAttachOperaBtn(List<AttachBtnOption> buttons) {
		clientViewProxy.invokeControlMethod(getKey(), "addAttachOperaBtn", buttons);
	}

	@KSMethod
	@ScriptDeprecated
	public void attachOperaClick(Map<String, Object> paras) {
		String operaKey = (String) paras.get("operaKey");
		Object attachmentInfo = paras.get("args");
		AttachmentOperaClickEvent e = new AttachmentOperaClickEvent(this, operaKey, attachmentInfo);
		for (AttachmentOperaClickListener l : operaClickListener) {
			l.attachmentOperaClick(e);
		}
	}

	@ScriptDeprecated
	public void openEntryUploadView(int row, boolean lock) {
		if (StringUtils.isBlank(this.getEntryKey())) {
			// 普通字段不需要上传窗口
			return;
		}
		EntryGrid grid = this.getEntryGrid();
		if (grid == null) {
			return;
		}
		if (grid instanceof CardEntry) {
			// 卡片不需要上传窗口
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(ATT_ENTRYGRID_UPLOADVIEW_FORMID);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack();
		closeCallBack.setControlKey(this.getKey());
		closeCallBack.setActionId(ATT_ENTRYGRID_CLOSEBACK_KEY);
		formShowParameter.setCloseCallBack(closeCallBack);
		Map<String, Object> value = new HashMap<>(16);
		value.put("k", this.getKey());

		// Ids are taken from "fbasedataid_id" of each row, so the upload view starts with the
		// attachments already on this entry row.
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel()
				.getValue(this.getFieldKey(), row);

		List<Object> list = new ArrayList<>();
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			list.add(dynamicObject.get("fbasedataid_id"));
		}

		AttachmentProp prop = (AttachmentProp) this.getProperty();

		value.put("v", list);
		value.put("r", row);
		value.put("l", lock);
		value.put("tempAttPageId", this.getView().getPageId());
		value.put("maxAtmCount", prop.getMaxAtmCount());
		value.put("maxAtmSize", prop.getMaxAtmSize());
		value.put("fileSizeLimit", prop.getFileSizeLimit());
		value.put("extendName", prop.getExtendName());
		value.put("sortField", prop.getSortField());
		value.put("sortType", prop.getSortType());
		value.put("checkDuplicateFileName", prop.getCheckDuplicateFileName());
		value.put("dragAtm", prop.getDragAtm());
		// Passes on the permission result cached for this page so the upload view does not query
		// it again.
		value.put("attachmentPermission", this.getView().getPageCache().get("attachmentPermission"));
		value.put("uploadProgressBar", this.uploadProgressBar);

		value.put(ENTITY_NUM, this.getModel().getDataEntityType().getName());
		FormConfig formConfig = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName());
		String logEntityNum = formConfig.getEntityTypeId();
		value.put(LOG_ENTITY_NUM, logEntityNum);
		value.put(LOG_APPID, formConfig.getAppId());
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		value.put(BILL_PK_ID, pkValue == null ? "" : pkValue.toString());
		value.put("billPkIdForPermission", pkValue == null ? "" : pkValue);
		value.put(ATT_KEY, this.getKey());
		String billno = "";
		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
			billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
		}
		value.put(ATT_BILLNO, billno);
		value.put("tableName", this.getTableName());
		// The entry row's primary key lets attachments uploaded in the view be linked to this row.
		value.put(BILL_ENTRY_PKID, this.getModel().getEntryRowEntity(grid.getEntryKey(), row).getPkValue());
		value.put(IS_FROM_SUB_ENTRY, grid instanceof SubEntryGrid);

		String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
		if (StringUtils.isNotBlank(serviceAppId)) {
			value.put("ServiceAppId", serviceAppId);
		}
		formShowParameter.setCustomParams(value);
		this.getView().showForm(formShowParameter);
	}

	@ScriptDeprecated
	public void openEntryUploadView(int row) {
		openEntryUploadView(row, false);
	}

	@ScriptDeprecated
	public void closedCallBack(ClosedCallBackEvent e) {
		if (ATT_ENTRYGRID_CLOSEBACK_KEY.equals(e.getActionId())) {

			@SuppressWarnings("unchecked")
			Map<String,Object> v = (Map<String,Object>) e.getReturnData();
			if (v == null) {
				return;
			}

			boolean dataChanged = Boolean.parseBoolean(String.valueOf(v.get(ISCHANGED)));
			if (!dataChanged) {
				return;
			}

			// The return map must carry the row under "r" as an int, since it is cast directly.
			int row = (int) v.get("r");
			int attIndex = this.getModel().getProperty(this.getFieldKey()).getOrdinal();
			String entryName = this.getModel().getProperty(this.getFieldKey()).getParent().getName();
			DynamicObjectCollection oldAttDys = (DynamicObjectCollection) this.getModel().getEntryRowEntity(entryName, row).get(attIndex);
			// Primary keys of the row before replacement are kept so notHasAdd can tell whether
			// the view only removed attachments.
			List<Object> oldAttPks = oldAttDys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			if (this.key.equals(v.get("k"))) {
				@SuppressWarnings("unchecked")
				List<Object> data = (List<Object>) v.get("data");
				this.getModel().setValue(this.getFieldKey(), data.toArray(), row);
				this.getView().updateView(this.key, row);
			}
			
			DynamicObjectCollection newAttDys = (DynamicObjectCollection) this.getModel().getValue(this.getFieldKey());
			List<Object> newAttPks = newAttDys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			// When a delete happened and no new id appeared, the remaining attachment rows lose
			// their business-changed flag, and an emptied row clears its removed-items flag
			// instead, so a pure deletion does not leave the bill marked as changed.
			if(hasDelete && notHasAdd(oldAttPks, newAttPks)) {
				DynamicObjectCollection attDys = (DynamicObjectCollection) this.getModel().getEntryRowEntity(entryName, row).get(attIndex);
				if (attDys.isEmpty()) {
					this.getModel().getEntryRowEntity(entryName, row).getDataEntityState().setRemovedItems(false);
					return;
				}
				for(DynamicObject attDy : attDys) {
					attDy.getDataEntityState().setBizChanged(false);
				}
				
			}
		}
	}

	/**
	 * True only when both lists exist, the new list is no longer than the old one and every new
	 * key was already present. For example, old [1,2,3] and new [1,3] give true, while new [1,4]
	 * gives false.
	 */
	private boolean notHasAdd(List<Object> oldAttPks, List<Object> newAttPks) {
		if(oldAttPks == null || newAttPks == null) {
			return false;
		}
		if(newAttPks.size() > oldAttPks.size()) {
			return false;
		}
		if(oldAttPks.containsAll(newAttPks)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Handles only the first map flagged "delete" as true; the other maps are returned untouched.
	 * After permission and the manager service's beforeDoOperation approve, the record is removed
	 * in a way that depends on the view and field, its uid is dropped from the cached id map, and
	 * the map is removed from the list. A denied permission or a veto returns the list unchanged,
	 * so the flagged map then reaches saveTempAttachments with the others.
	 */
	private List<Map<String, Object>> deleteAttachments(List<Map<String, Object>> value, String cacheKey, int row) {
		Map<String, Object> deleteAtts = null;
		for (Map<String, Object> att : value) {
			if (att.get(ATT_DELETE) != null && Boolean.parseBoolean(att.get(ATT_DELETE).toString())) {
				deleteAtts = att;
				break;
			}
		}
		if (deleteAtts == null) { // 不是删除操作 返回原值
			return value;
		}
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5YJOIS+MJ", this.getView(), true, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return value;
		}

		IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<Map<String, Object>> deleteList = new ArrayList<>();
		deleteList.add(deleteAtts);
		List<AttachmentInfo> infos = packageAttachmentInfoList(deleteList);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Remove);
		// The manager service must return "enable"; when it is false its "cancleMsg" is shown and
		// nothing is deleted.
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String) result.get("cancleMsg"));
			return value;
		}

		// In bill views, entry-grid fields delete by entry row through deletePlainAtt, and header
		// fields delete through the attachment model with the table name; other views pass no
		// table name.
		if (this.getView() instanceof IBillView) {
			if (this.isAnyEntryGridField()) {
				deletePlainAtt(row, deleteAtts);
			} else {
				this.getAttachmentModel().deleteAttachments(this.getModel().getDataEntityType().getName(),
						this.getTableName(), deleteAtts);
			}
		} else {
			this.getAttachmentModel().deleteAttachments(this.getModel().getDataEntityType().getName(), null, deleteAtts);
		}
		delSuccessUploadIdsCache(deleteAtts, cacheKey);
		value.remove(deleteAtts);
		// List.remove drops the first equal map, so hasDelete is set only when no equal map
		// remains in the list.
		if(!value.contains(deleteAtts)) {
			hasDelete = true;
		}
		managerService.afterDoOperation(infos, AttachmentOpType.Remove);
		return value;
	}

	/**
	 * Removes the attachment from one entry or sub-entry row by its stored id. It returns without
	 * acting when the entry has no parent type or no grid control is found. It is an entry row
	 * when the entry's parent type has no parent of its own, otherwise a sub-entry row.
	 */
	private void deletePlainAtt(int row, Map<String, Object> deleteAtts) {
		IDataEntityProperty entry = this.getModel().getProperty(this.getEntryKey());
		EntryGrid grid = this.getEntryGrid();
		if (entry.getParent() == null || grid == null) {
			// 不在分录中时不处理
			return;
		}
		Object entryPkId = this.getModel().getEntryRowEntity(grid.getEntryKey(), row).getPkValue();
		List<Object> deleteIds = genDeleteAttIds(deleteAtts);

		if (entry.getParent().getParent() == null) {
			AttachmentFieldServiceHelper.batchRemoveAtt(this.getModel().getDataEntityType().getName(),
					this.getTableName(), deleteIds.toArray(), new Object[] {entryPkId}, AttachmentRemoveSource.ENTRY,
					false);
		} else {
			AttachmentFieldServiceHelper.batchRemoveAtt(this.getModel().getDataEntityType().getName(),
					this.getTableName(), deleteIds.toArray(), new Object[] {entryPkId}, AttachmentRemoveSource.SUB_ENTRY,
					false);
		}
	}

	/**
	 * Looks up the bd_attachment record by uid and returns its primary key; when no record
	 * matches, the list is empty and an empty id array is passed on.
	 */
	private List<Object> genDeleteAttIds(Map<String, Object> deleteAtts) {
		List<Object> deleteIds = new ArrayList<>(10);

		QFilter[] filters = { new QFilter(ATT_UID, "=", deleteAtts.get(ATT_UID)) };
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(ATT_ENTITYID, ATT_ID + "," + ATT_URL, filters);
		if (null != obj) {
			deleteIds.add(obj.getPkValue());
		}
		return deleteIds;
	}

	/**
	 * Writes the merged ids with both indexes for a sub-entry in a card entry, with the row index
	 * for other entry fields, and without an index for header fields.
	 */
	private void setAttachmentIdString(Object value, List<DynamicObject> attObjs, int rowIndex, int parentIndex,
			String cacheKey) {
		// 设置的附件ID值除了新保存附件的ID外，也包括缓存中已有附件的ID
		Object[] attIds = getCacheAttachIds(value, attObjs, cacheKey);

		IDataEntityProperty property = this.getProperty();
		IDataEntityType parent = property.getParent();
		if (parent instanceof SubEntryType && isCardEntryFiled()) {
			this.getModel().setValue(this.getFieldKey(), attIds, rowIndex, parentIndex);
			return;
		}

		if (this.isEntryProperty(property)) {
			this.getModel().setValue(this.getFieldKey(), attIds, rowIndex);
			return;
		}

		this.getModel().setValue(this.getFieldKey(), attIds);
	}

	/**
	 * True only when the field has an entry control key whose control on the view is a CardEntry.
	 */
	private boolean isCardEntryFiled() {
		return StringUtils.isNotBlank(this.getEntryControlKey())
				&& this.getView().getControl(this.getEntryControlKey()) instanceof CardEntry;
	}

	/**
	 * Keeps, per cache key, a uid-to-attachment-id map in view state and returns its ids in field
	 * order. Sequence numbers come from the posted maps when value is given, otherwise from the
	 * attachment objects. New attachments whose uid is not yet cached are appended. For example,
	 * cache {u1:101,u2:102}, sequences u1=1, u2=0, u3=2 and a new u3 with id 103 give
	 * [102,101,103].
	 */
	private Object[] getCacheAttachIds(Object value, List<DynamicObject> attObjs, String cacheKey) {
		ArrayList<Object> res = new ArrayList<>(10);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<Object, Integer> uidToDragSeqMap = new HashMap<>();
		Map<Object, Object> successAttIdsMap = new LinkedHashMap<>();
		boolean canOrder = true;
		// Collecting stops at the first item without dragseq, and canOrder is then false.
		if (value != null) {
			List<Map> attList = (List<Map>) value;
			for(Map map:attList){
				if (map.get(DRAG_SEQ)==null) {
					canOrder = false;
					break;
				}
				uidToDragSeqMap.put(map.get(ATT_UID), (Integer)map.get(DRAG_SEQ));
			}
		}else{
			for(DynamicObject attObj:attObjs){
				if (attObj.get(DRAG_SEQ)==null) {
					canOrder = false;
					break;
				}
				uidToDragSeqMap.put(attObj.get(ATT_UID), (Integer)attObj.get(DRAG_SEQ));
			}
		}
		
		String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);
		// With nothing cached the map stays a LinkedHashMap, so ids keep the order of attObjs.
		if (StringUtils.isNotBlank(successAttIdsMapJson)) {
			Map tmpMap = JSON.parseObject(successAttIdsMapJson, Map.class);
			
			// 如果重置过排序,会使成功附件没有序号,也无法排序,需要特殊处理
			if (!canOrder
					||(MapUtils.isNotEmpty(uidToDragSeqMap) && uidToDragSeqMap.values().stream()
					.filter(i -> i == 0).limit(2).count() == 2)
					||tmpMap.keySet().stream().anyMatch(i->uidToDragSeqMap.get(i)==null)) {
				successAttIdsMap = JSON.parseObject(successAttIdsMapJson, HashMap.class);
			}else {
				// Uids without a sequence sort before those with one, and two such uids are
				// ordered by hash code.
				successAttIdsMap = new TreeMap<>((o1, o2) -> {
					if (uidToDragSeqMap.get(o1)==null &&uidToDragSeqMap.get(o2)==null) {
						return Integer.compare(o1.hashCode(), o2.hashCode());
					}
					if (uidToDragSeqMap.get(o1)==null) {
						return -1;
					}
					if (uidToDragSeqMap.get(o2)==null) {
						return 1;
					}
					return uidToDragSeqMap.get(o1) - uidToDragSeqMap.get(o2);
				});
				successAttIdsMap.putAll(JSON.parseObject(successAttIdsMapJson, Map.class));
			}
		}

		for (int i = 0; i < attObjs.size(); i++) {
			Object uid = attObjs.get(i).get(ATT_UID);
			// A uid already in the map keeps its cached id, so a repeated postback does not add a
			// second entry.
			if (successAttIdsMap.get(uid) == null) {
				successAttIdsMap.put(uid, attObjs.get(i).getPkValue());
			}
		}
		for (Map.Entry<Object, Object> entry : successAttIdsMap.entrySet()) {
			res.add(entry.getValue());
		}
		// 重新把成功的附件id缓存
		proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));

		return res.toArray();
	}

	/**
	 * The key is the JSON form of a CacheKey built from the parent index, row index, field key,
	 * page id and the fixed "SuccessAttIds" label, so each field row on a page has its own id map.
	 * Every key built is also recorded through cacheKey.
	 */
	private String getCacheKey(int parentIndex, int currRowIndex) {
		String fieldKey = this.getFieldKey();
		CacheKey key = new CacheKey(parentIndex, currRowIndex, fieldKey, this.getView().getPageId(),
				"SuccessAttIds");
		String cacheKey = SerializationUtils.toJsonString(key);
		cacheKey(fieldKey, cacheKey);

		return cacheKey;
	}

	/**
	 * Keeps the set of all id-map keys of a field in view state under "attach_" plus the field
	 * key, and posts the set back only when the key is new.
	 */
	private void cacheKey(String fieldKey, String key) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Object jsonString = proxy.getViewState("attach_" + fieldKey);

		Set<String> cacheKeySet = new HashSet<String>(16);
		if (StringUtils.isNotBlank(jsonString)) {
			cacheKeySet = SerializationUtils.fromJsonString(String.valueOf(jsonString), Set.class);
		}

		if (cacheKeySet.add(key)) {
			proxy.postBack("attach_" + fieldKey, SerializationUtils.toJsonString(cacheKeySet));
		}
	}

	/**
	 * Removes the deleted uid from the id map at cacheKey, so later merges in getCacheAttachIds do
	 * not bring the deleted id back. An empty map returns at once.
	 */
	private void delSuccessUploadIdsCache(Map<String, Object> deleteAtts, String cacheKey) {
		if (deleteAtts.size() == 0) {
			return;
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<Object, Object> successAttIdsMap = new HashMap<>();
		String successAttIdsMapJson = (String) proxy.getViewState(cacheKey);
		if (StringUtils.isNotBlank(successAttIdsMapJson)) {
			successAttIdsMap = JSON.parseObject(successAttIdsMapJson, Map.class);
		}
		Object uid = deleteAtts.get(ATT_UID);
		successAttIdsMap.remove(uid);
		// 更新缓存
		proxy.postBack(cacheKey, JSON.toJSONString(successAttIdsMap));
	}

	@Override
	@SuppressWarnings("unchecked")
	@ScriptDeprecated
	public Object getBindingValue(BindingContext bctx) {
		Object v = super.getFieldValue(bctx);
		IPageCache pageCache = this.getView().getPageCache();
		long currUserId = RequestContext.get().getCurrUserId();
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		boolean hasPermission = true;
		if (this.isAnyEntryGridField()) {
			// Only row 0 adds the mobile upload button and queries permissions, so these run once
			// per binding of the grid rather than once per row.
			if (bctx.getRowIndex() == 0) {
				if (AttachmentKit.isShowMobUploadBtn(this.isAllowMobUpload(), this.getView(), this.getKey(), this.clientViewProxy)) {
					AttachmentCommonUtils.addAttOuterOprBtn(clientViewProxy, this.getKey());
				}
				FilePremissionUtil.allPermissionQuery(pageCache, this.getKey(), currUserId, entityNum, clientViewProxy,
						this.getView());
				hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum,
						"2NJ6+I0X0CJ8", this.getView(), false, this.getKey(), clientViewProxy);
				pageCache.put("ENTRYATT_QUERY_PERMISSION:" + this.getKey(),
						String.valueOf(hasPermission));
			}
		} else {

			if (AttachmentKit.isShowMobUploadBtn(this.isAllowMobUpload(), this.getView(), this.getKey(), this.clientViewProxy)) {
				AttachmentCommonUtils.addAttOuterOprBtn(clientViewProxy, this.getKey());
			}
			FilePremissionUtil.allPermissionQuery(pageCache, this.getKey(), currUserId, entityNum, clientViewProxy,
					this.getView());
			hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum,
					"2NJ6+I0X0CJ8", this.getView(), false, this.getKey(), clientViewProxy);
		}
		IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<Map<String, Object>> attachmentList = new ArrayList<>();
		// The placeholder map has no size or url, so its AttachmentInfo is built by hand instead
		// of through packageAttachmentInfoList, which needs both.
		if (v == null || ((DynamicObjectCollection) v).size() == 0) {
			Map<String, Object> attMap = new HashMap<>(1);
			attachmentList.add(attMap);
			attachmentList = this.setBillProperty(attachmentList);
			List<AttachmentInfo> infos = new ArrayList<>(1);
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
			attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
			attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
			attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
			attachmentInfo.setClient((String) attMap.get("client"));
			attachmentInfo.setWriteMapping(false);
			infos.add(attachmentInfo);
			infos = managerService.beforeSendData(infos);
			this.packageAttachmentMapList(infos, attachmentList);
			return new DynamicObjectCollection();
		}
		// getAttObjs returns clones with rewritten urls and statuses, so the changes below do not
		// touch the field's own objects.
		DynamicObjectCollection attachmentObjs = getAttObjs((DynamicObjectCollection) v, entityNum);
		boolean ablePreview;
		boolean enableYzjPreview = enableYzjPreview();
		boolean isMobileView = this.getView() instanceof IMobileView;
		if (this.isAnyEntryGridField()) {
			// Entry rows reuse the row-0 result from the page cache and check again only when none
			// is cached.
			String queryPermission = pageCache.get("ENTRYATT_QUERY_PERMISSION:"
					+ this.getKey());
			hasPermission = StringUtils.isBlank(queryPermission)
					? FilePremissionUtil.hasAttachmentOpPermission(entityNum,
					"2NJ6+I0X0CJ8", this.getView(), false, this.getKey(), clientViewProxy)
					: Boolean.parseBoolean(queryPermission);
		}
		for (DynamicObject attachment : attachmentObjs) {
			// Without query permission every attachment is skipped, so the client receives an
			// empty list.
			if (!hasPermission) {
				continue;
			}
			Map<String, Object> attMap = new HashMap<>(16);
			attMap.put("createtime", attachment.getDate("createtime").getTime());
			String createTimeStr = KDDateFormatUtils.getDateTimeFormat(KDDateUtils.getUserTimeZone())
					.format(attachment.getDate("createtime"));
			attMap.put("createtimestr", createTimeStr);
			attMap.put(ATT_DESCRIPTION, attachment.get(ATT_DESCRIPTION));
			attMap.put(ATT_CREATOR, attachment.get(ATT_CREATOR));
			attMap.put(ATT_NAME, attachment.get(ATT_NAME));
			attMap.put("filesource", attachment.get("filesource"));

			// When the name has no text in the current language, only the languages with non-blank
			// text are copied, so the client can show one of those.
			ILocaleString fileName = (ILocaleString) attachment.get(ATT_NAME);
			if (fileName != null) {
				if (StringUtils.isBlank(fileName.getItem(Lang.get().toString()))) {
					ILocaleString newString = new LocaleString();
					for (Map.Entry<String, String> entry : fileName.entrySet()) {
						if (StringUtils.isBlank(entry.getValue())) {
							continue;
						}
						newString.put(entry.getKey(), entry.getValue());
					}
					attMap.put(ATT_NAME, newString);
				}
			}
			String type = String.valueOf(attachment.get(ATT_TYPE));
			attMap.put(ATT_TYPE, type);
			attMap.put(ATT_SIZE, attachment.get(ATT_SIZE));
			Object previewUrl = attachment.get(PREVIEWURL);
			// Attachments without a stored preview url get one only when the model reports the
			// type and size previewable. In mobile views a secure guest parameter is appended,
			// unless the url already carries the marker parameter checked here.
			if (StringUtils.isBlank(previewUrl)) {

				ablePreview = this.getAttachmentModel().ablePreView(attMap);
				if (ablePreview) {
					String previewUrlStr = this.getAttachmentModel().getTempFilePreviewUrl(
							String.valueOf(attachment.get(ATT_URL)));
					previewUrlStr = (String) genPreviewUrl(enableYzjPreview, isMobileView, previewUrlStr);
					if (isMobileView && StringUtils.isNotBlank(previewUrlStr)
							&& !previewUrlStr.contains("&kdedcba=")) { // 动态密码已经追加
						previewUrl = AttachmentUrlUtil.appendFileUrlSecureGuestParam(previewUrlStr);
					} else {
						previewUrl = previewUrlStr;
					}
				}
			} else {
				previewUrl = genPreviewUrl(enableYzjPreview, isMobileView, previewUrl);
			}
			attMap.put(PREVIEWURL, previewUrl);
			attMap.put(ATT_SIZE, attachment.get(ATT_SIZE));
			attMap.put(ATT_STATUS, attachment.get(ATT_STATUS));
			attMap.put(ATT_TEMPFILE, attachment.get(ATT_TEMPFILE));
			attMap.put(ATT_UID, attachment.get(ATT_UID));
			attMap.put(ATT_URL, attachment.get(ATT_URL));

			// The OnlyOffice download url is built only when OnlyOffice preview is active.
			if (AttachmentPreviewUtil.isOnlyOfficePreView()) {
				String onlyOfficeDownloadUrl = AttachmentPreviewUtil.addFileIdParam(attachment.getString(ATT_URL),
						entityNum);
				attMap.put("onlyOfficeDownloadUrl",
						AttachmentPreviewUtil.getReplaceUrl(onlyOfficeDownloadUrl, "0", true));
			}
			attMap.put("attPkId", attachment.getPkValue());
			attMap.put("attPkIdStr", String.valueOf(attachment.getPkValue()));
			// Entry-grid fields send the primary key of the bound row; other fields send an empty
			// string. For a grid row the key must exist, since it is converted with toString.
			String billEntryPkId = this.isEntryGridField()? this.getModel().getEntryRowEntity(this.getEntryKey(), bctx.getRowIndex()).getPkValue().toString() : "";
			attMap.put(BILL_ENTRY_PKID, billEntryPkId);
			attMap.put(DRAG_SEQ,attachment.get(DRAG_SEQ));

			String downloadUrl = attachment.getString(ATT_URL);
			attMap.put("downloadFilePath", AttachmentManageUtil.getPath(downloadUrl, true));
			attMap.put("previewFilePath", AttachmentManageUtil.getPath(StringUtils.isNotBlank(previewUrl) ? previewUrl.toString() : "", false));
            // The MD5 is sent only to mobile views; when reading it fails the error is logged and
            // the map has no md5 entry.
            if (this.getView() instanceof IMobileView) {
            	String url = (String)attMap.get(ATT_URL);
                try {
                	attMap.put(ATT_MD5, AttachmentManageUtil.getAttMd5(attMap, FileSource.ATTACHMENT_FIELD.getCode()));
                } catch (IOException e) {
                    log.error("获取文件MD5值失败 ： " + url);
                }
            }
			attachmentList.add(attMap);
		}

		// beforeSendData可对准备返回客户端的附件信息做改造
		if (attachmentList.size() > 0) {
			attachmentList = this.setBillProperty(attachmentList);
			List<AttachmentInfo> infos = this.packageAttachmentInfoList(attachmentList);
			infos = managerService.beforeSendData(infos);
			attachmentList = this.packageAttachmentMapList(infos, attachmentList);
		}

		Map<String, String> customParameterFromCache = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
		// The full list is logged only when the custom parameter Attachment_LOG_EXT is "true".
		if(Boolean.parseBoolean(customParameterFromCache.get("Attachment_LOG_EXT"))) {
			log.info("kd.bos.form.field.AttachmentEdit.getBindingValue --- " + SerializationUtils.toJsonString(attachmentList));
		}
		if (needEncrypt()) {
			AttachmentManageUtil.addAction(clientViewProxy, getView());
		}

		return attachmentList;
	}

	/**
	 * Appends "&isMobClient=true" only for a non-blank url in a mobile view with that preview
	 * setting on. For example "x?a=1" becomes "x?a=1&isMobClient=true"; a url without a query
	 * string would get the "&" all the same.
	 */
	private Object genPreviewUrl(boolean enableYzjPrevier, boolean mobileView, Object url) {
		if ( StringUtils.isNotBlank(url) && enableYzjPrevier && mobileView) {
			return url + "&isMobClient=true";
		}
		return url;
	}



	/**
	 * Reads "yzjpreview" from the attachment settings; a missing value becomes the string "null"
	 * and so false.
	 */
	private boolean enableYzjPreview() {
		IAttachmentService service = ServiceFactory.getService(IAttachmentService.class);
		Map<String, Object> setting = service.getAttSetting();
		return Boolean.parseBoolean(String.valueOf(setting.get("yzjpreview")));
	}

	/**
	 * True for an entry control that is an EntryGrid but not a CardEntry; isAnyEntryGridField
	 * below has no CardEntry exclusion.
	 */
	private boolean isEntryGridField() {
		boolean result = false;
		if (StringUtils.isNotBlank(this.getEntryControlKey())) {
			if (this.getView().getControl(this.getEntryControlKey()) instanceof CardEntry) {
				result = false;
			} else if (this.getView().getControl(this.getEntryControlKey()) instanceof EntryGrid) {
				result = true;
			}
		}
		return result;
	}

	@ScriptDeprecated
	public boolean isAnyEntryGridField() {
		boolean result = false;
		if (StringUtils.isNotBlank(this.getEntryControlKey())
				&& this.getView().getControl(this.getEntryControlKey()) instanceof EntryGrid) {
			result = true;
		}
		return result;
	}

	/**
	 * Wraps the arguments into the same parameter map the client sends and delegates.
	 */
	@ScriptDeprecated
	public void mark(String uid, String description) {
		Map<String, Object> params = new HashMap<>();
		params.put(ATT_UID, uid);
		params.put("content", description);
		this.mark(params);
	}

	@ScriptDeprecated
	public void mark(Map<String, Object> params) {
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5ZK67OB2T", this.getView(), true, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return;
		}

		String uid = params.get(ATT_UID).toString();
		String description = params.get("content").toString();
		String attPkId = null;
		if (null != params.get("attPkId")) {
			attPkId = params.get("attPkId").toString();
		}

		Map<Object, DynamicObject> markMap = this.getAttachmentsByUids(Collections.singletonList(uid));
		List<DynamicObject> markList = new ArrayList<>(10);
		for (Map.Entry<Object, DynamicObject> markEntry : markMap.entrySet()) {
			DynamicObject dynamicObject = markEntry.getValue();
			ILocaleString localeString = dynamicObject.getLocaleString(ATT_DESCRIPTION);
			ILocaleString newString = new LocaleString();
			newString.putAll(localeString);
			// setLocaleValue replaces the text for the current language, and the other languages
			// are kept from the copy.
			newString.setLocaleValue(description);
			dynamicObject.set(ATT_DESCRIPTION, newString);
			markList.add(dynamicObject);
		}

		IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(markList);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Mark);
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String) result.get("cancleMsg"));
			return;
		}

		AttachmentMarkEvent evt = new AttachmentMarkEvent(this, uid, description);
		for (AttachmentMarkListener l : markListeners) {
			l.mark(evt);
		}
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue(this.key);
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
			if (uid.equals(attObj.getString(ATT_UID))) {

				ILocaleString localeString = attObj.getLocaleString(ATT_DESCRIPTION);
				LocaleString newString = new LocaleString();
				newString.putAll(localeString);
				newString.setLocaleValue(description);
				attObj.set(ATT_DESCRIPTION, newString);

				this.getAttachmentModel().mark(uid, newString, attPkId);
			}
		}
		this.getView().updateView(this.getKey());
		managerService.afterDoOperation(infos, AttachmentOpType.Mark);
	}

	@ScriptDeprecated
	public void rename(String uid, String name) {
		Map<String, Object> params = new HashMap<>();
		params.put(ATT_UID, uid);
		params.put("content", name);
		this.rename(params);
	}

	@ScriptDeprecated
	public void rename(Map<String, Object> params) {
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5W8AA040D", this.getView(), true, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return;
		}

		String name = params.get("content").toString();
		String uid = params.get(ATT_UID).toString();
		String attPkId = null;
		if (null != params.get("attPkId")) {
			attPkId = params.get("attPkId").toString();
		}

		if (!name.contains(".")) {
			return;
		}
		String speSymbol = this.getAttachmentModel().checkSpeSymbol(name);
		if (StringUtils.isNotBlank(speSymbol)) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString(
							"文件名不能包含下列任何字符：%s。", "AttachmentPanel_18",
							BOS_SVC_METADATA),
					speSymbol));
			return;
		}

		// The extension is what follows the last dot, so "a.b.pdf" yields "pdf" and base "a.b".
		String ext = name.substring(name.lastIndexOf('.') + 1);

		String fileName = name.substring(0, name.lastIndexOf('.'));
		fileName = fileName.trim();
		for (String symbol : SPECIAL_SYMBOLARRAY) {
			if (fileName.contains(symbol)) {
				return;
			}
		}
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		if (name.length() > 255) {
			fileName = fileName.substring(0, 255 - ext.length() - 1);
			name = fileName + "." + ext;
		}

		Map<Object, DynamicObject> nameMap = this.getAttachmentsByUids(Collections.singletonList(uid));
		List<DynamicObject> nameList = new ArrayList<>(10);
		for (Map.Entry<Object, DynamicObject> nameEntry : nameMap.entrySet()) {
			DynamicObject dynamicObject = nameEntry.getValue();
			ILocaleString localeString = dynamicObject.getLocaleString(ATT_NAME);
			ILocaleString newString = new LocaleString();
			newString.putAll(localeString);
			// Sets both the "GLang" item and the current-language value, so the new name shows in
			// every language that falls back to either.
			newString.setItem("GLang", name);
			newString.setLocaleValue(name);
			dynamicObject.set(ATT_NAME, newString);
			String oldExt = "." + dynamicObject.get(ATT_TYPE);
			// 后缀名被篡改。不允许更改
			if (!name.endsWith(oldExt)) {
				return;
			}
			nameList.add(dynamicObject);
		}
		IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
				.getService(I_ATTACHMENT_MANAGER_SERVICE);
		List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(nameList);
		Map<String, Object> result = managerService.beforeDoOperation(infos, AttachmentOpType.Rename);
		boolean enable = (boolean) result.get("enable");
		if (!enable) {
			this.getView().showErrorNotification((String) result.get("cancleMsg"));
			return;
		}
		DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel()
				.getValue(this.getFieldKey());
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			DynamicObject attObj = (DynamicObject) dynamicObject.get("fbasedataid");
			if (uid.equals(attObj.getString(ATT_UID))) {
				ILocaleString localeString = attObj.getLocaleString(ATT_NAME);
				ILocaleString newString = new LocaleString();
				newString.putAll(localeString);
				newString.setItem("GLang", name);
				newString.setLocaleValue(name);
				attObj.set(ATT_NAME, newString);
				this.getAttachmentModel().rename(uid, name, attPkId);
			}
		}

		// Inside the entry upload view, the page cache records "isChanged" as true after a rename.
		if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
			this.getView().getPageCache().put(ISCHANGED, "true");
		}
		
		updateAttachmentEditView(params);
		
		managerService.afterDoOperation(infos, AttachmentOpType.Rename);
	}

	/**
	 * Card entry fields refresh only the affected row, taken from "r" and, for sub-entries, "pr";
	 * other fields refresh the whole control. Any exception, such as missing row parameters, is
	 * logged and the entire view is refreshed instead.
	 */
	private void updateAttachmentEditView(Map<String, Object> params) {
		try {
			IDataEntityProperty property = this.getProperty();
			IDataEntityType parent = property.getParent();
			if (parent instanceof EntryType && isCardEntryFiled()) {
				Integer row = (Integer)params.get("r");
				if(parent instanceof SubEntryType) {
					Integer parentRow = (Integer) params.get("pr");
					this.getView().updateView(this.getKey(), row, parentRow);
				}else {
					this.getView().updateView(this.getKey(), row);
				}
				return;
			}
			this.getView().updateView(this.getKey());
		} catch (Exception e) {
			log.error(e);
			this.getView().updateView();
		}


	}


	/**
	 * 取附件信息
	 */
	private DynamicObjectCollection getAttObjs(DynamicObjectCollection objs, String entityNum) {
		DynamicObjectCollection returnObjs = new DynamicObjectCollection();

		for (DynamicObject obj : objs) {
			DynamicObject attObj = (DynamicObject) obj.get("fbasedataid");
			if (attObj == null) {
				continue;
			}
			boolean entryUploadNotSuccess = !ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))
					&& !ATT_SUCCESS.equals(attObj.get(ATT_STATUS));
			if (entryUploadNotSuccess) {
				continue;
			}

			String path = attObj.getString(ATT_URL);
			// The path is the decoded text after "path=" up to the next "&"; for example
			// "...download.do?path=%2Fa%2Fb.pdf&x=1" yields "/a/b.pdf", which is then encoded
			// again for the new url.
			if (path.contains("path=")) {
				path = StringUtils.substringAfter(path, "path=");
				try {
					path = URLDecoder.decode(path, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("URL编码失败%s", "AttachmentEdit_0", BOS_SVC_METADATA), e.getMessage()));
				}
				if (path.contains("&")) {
					path = StringUtils.substringBefore(path, "&");
				}
			}
			String type = attObj.getString(ATT_TYPE);
			int tempfile = attObj.getInt(ATT_TEMPFILE);
			if (tempfile == ATT_OFFICIAL) {
				String url = null;
				try {
					url = URLEncoder.encode(path, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("URL编码失败%s", "AttachmentEdit_0", BOS_SVC_METADATA), e.getMessage()));
				}
				boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
						&& !(this.getView() instanceof IMobileView) && !(ATT_FIELD_MOB
								.equals(this.getView().getEntityId()) && this.getView().getParentView() instanceof IMobileView);

				boolean isOnlyOfficePreView = AttachmentPreviewUtil.isOnlyOfficePreView();
				// Web clients without OnlyOffice get the plain download url; mobile clients or
				// OnlyOffice add a secure guest parameter.
				String attUrl =  (isWeb && !isOnlyOfficePreView) ? UrlService.getAttachmentDownloadUrl(url)
						: AttachmentUrlUtil.appendFileUrlSecureGuestParam(UrlService.getAttachmentDownloadUrl(url));
				attObj.set(ATT_URL, attUrl);

				Map<String, Object> attMap = new HashMap<>(16);
				attMap.put(ATT_SIZE, attObj.getLong(ATT_SIZE));
				attMap.put(ATT_TYPE, type);
				if (this.getAttachmentModel().ablePreView(attMap)) {
					// The preview url is the download url with "download.do" replaced by
					// "preview.do", and only for types and sizes the model can preview.
					attObj.set(PREVIEWURL, attUrl.replace(DOWNLOAD_DO, PREVIEW_DO));

				}
			}
			if (ATT_SUCCESS_STATUS.equals(attObj.get(ATT_STATUS))) {
				attObj.set(ATT_STATUS, ATT_SUCCESS);
			} else if (ATT_UPLOADING_STATUS.equals(attObj.get(ATT_STATUS))) {
				attObj.set(ATT_STATUS, ATT_UPLOADING);
			} else if (ATT_ERROR_STATUS.equals(attObj.get(ATT_STATUS))) {
				attObj.set(ATT_STATUS, ATT_ERROR);
			} else if (ATT_CANCEL_STATUS.equals(attObj.get(ATT_STATUS))) {
				attObj.set(ATT_STATUS, ATT_CANCEL);
			}
			DynamicObject attclone = (DynamicObject) OrmUtils.clone(attObj, false, false);
			DynamicObject userinfo = attObj.getDynamicObject(ATT_CREATOR);
			if (userinfo != null) {
				attclone.set(ATT_CREATOR, userinfo.getLocaleString("name"));
			} else {
				Locale lc = new Locale("");
				attclone.set(ATT_CREATOR, lc);
			}

			attclone.set(ATT_DESCRIPTION,
					attObj.getLocaleString(ATT_DESCRIPTION) != null ? attObj.getLocaleString(ATT_DESCRIPTION) : new Locale(""));
			returnObjs.add(attclone);
		}
		return returnObjs;
	}

	/**
	 * Saves through the attachment model under this page id and entity name, and returns the saved
	 * objects whose uids and ids getCacheAttachIds merges.
	 */
	private List<DynamicObject> saveTempAttachments(List<Map<String, Object>> attachs) {

		return this.getAttachmentModel().saveAttachments(this.getModel(), this.getView().getPageId(),
				this.getModel().getDataEntityType().getName(), attachs);
	}

	/**
	 * Any parent type that is an EntryType counts as an entry property.
	 */
	protected boolean isEntryProperty(IDataEntityProperty property) {
		IDataEntityType propParentType = property.getParent();
		return propParentType instanceof EntryType;
	}

	/**
	 * Returns the entry's current row for entry properties and -1 for header fields.
	 */
	private int getCurrentRowIndex() {
		int rowIndex = -1;
		if (this.isEntryProperty(this.getProperty())) {
			rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
		}
		return rowIndex;
	}

	/**
	 * Queries the ids of all bd_attachment records with the given uids, then loads those records
	 * through the business data cache, keyed by primary key.
	 */
	private Map<Object, DynamicObject> getAttachmentsByUids(List<String> uids) {
		QFilter[] filters = { new QFilter(ATT_UID, "in", uids) };
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(ATT_ENTITYID);
		List<Object> idList = new ArrayList<>();
		try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", type.getName(), ATT_ID,
				filters, null, -1, WithEntityEntryDistinctable.get())) {

			ds.forEach(row -> {
				idList.add(row.get(0));
			});
		}

		return BusinessDataReader.loadFromCache(idList.toArray(), type);
	}

	@ScriptDeprecated
	public void attachOperationCount(Map<String, Object> args) {
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		String operationType = (String) args.get("operationType");
        @SuppressWarnings("unchecked")
		List<String> uids = (List<String>) args.get(ATT_UID);
		Map<Object, DynamicObject> targetAttachments = this.getAttachmentsByUids(uids);

		AttachmentOpType attachmentOpType = AttachmentOpType.Download;
		if ("preview".equals(operationType)) {
			attachmentOpType = AttachmentOpType.PreView;
		}

        List<DynamicObject> opList = new ArrayList<>(10);
		for (Object o : targetAttachments.keySet()) {
			DynamicObject dynamicObject = targetAttachments.get(o);
			opList.add(dynamicObject);
		}
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
                    .getService(I_ATTACHMENT_MANAGER_SERVICE);
        List<AttachmentInfo> infos = this.packageDynAttachmentInfoList(opList);

		if (operationType.contains("download")) {
			boolean hasPermission = checkControlPermission(entityNum, billPkId, targetAttachments,
					"2NJ5XVVCMBCL");
			if (!hasPermission) {
				return;
			}

			AttachmentDownLoadEvent evt = new AttachmentDownLoadEvent(this, targetAttachments);
			for (AttachmentDownloadListener l : downloadListener) {
				l.attachmentAfterDownload(evt);
			}
        } else if ("preview".equals(operationType)) {
			boolean hasPermission = checkControlPermission(entityNum, billPkId, targetAttachments,
					"2NJ5VA7D2ONF");
			if (!hasPermission) {
				return;
			}

			AttachmentPreviewEvent evt = new AttachmentPreviewEvent(this, targetAttachments);
			for (AttachmentPreviewListener l : previewListener) {
				l.attachmentAfterPreview(evt);
			}
        }
        managerService.afterDoOperation(infos, attachmentOpType);
	}

	/**
	 * For exactly one attachment, permission is checked against its url, and a blank url gives
	 * false. For none or several, a general check on the bill is used. Any exception is logged and
	 * the result is false.
	 */
	private boolean checkControlPermission(String entityNum, Object billPkId, Map<Object, DynamicObject> targetAttachments, String permItem) {
		boolean hasPermission = false;
		try {

			if (!MapUtils.isNotEmpty(targetAttachments) || targetAttachments.size() != 1) {
				hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
						permItem, this.getView(), true, this.getKey(), clientViewProxy);
			} else {
				String path = "";
				for (DynamicObject value : targetAttachments.values()) {
					path = value.getString(ATT_URL);
				}
				if (StringUtils.isBlank(path)) {
					return false;
				}

				hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNum, permItem,
						this.getView(), this.getKey(), path);
			}

		} catch (Exception e) {
			log.error(e);
		}
		return hasPermission;
	}

	/**
	 * Converts stamped client maps into AttachmentInfo objects for the manager service. Each map
	 * needs a "size" and a "url", since both are dereferenced, and "description", when present,
	 * must be an OrmLocaleValue. The creation time is now unless "uploadTime" holds epoch
	 * milliseconds.
	 */
	private List<AttachmentInfo> packageAttachmentInfoList(List<Map<String, Object>> attachs) {
		List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
		Date now = new Date();
		RequestContext rc = RequestContext.get();
		for (int i = 0; i < attachs.size(); i++) {
			Map<String, Object> attMap = attachs.get(i);
			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
			attachmentInfo.setAttKey((String) attMap.get(ATT_KEY));
			attachmentInfo.setEntityNum((String) attMap.get(ENTITY_NUM));
			attachmentInfo.setBillPkId((String) attMap.get(BILL_PK_ID));
			attachmentInfo.setAttPkId((Long) attMap.get("attPkId"));
			attachmentInfo.setExt((String) attMap.get(ATT_TYPE));
			Object name = attMap.get(ATT_NAME);
			attachmentInfo.setFileName(name == null  ? "" : name.toString());
			attachmentInfo.setFileSize(Long.parseLong(attMap.get(ATT_SIZE).toString()));
			attachmentInfo.setDownloadUrl((String) attMap.get(ATT_URL));
			attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
			OrmLocaleValue description = (OrmLocaleValue) attMap.get(ATT_DESCRIPTION);
			attachmentInfo.setMark(description == null ? "" : description.getLocaleValue());
			attachmentInfo.setCreateTime(now);
			if (attMap.containsKey("uploadTime")) {
				attachmentInfo.setCreateTime(new Date((long) attMap.get("uploadTime")));
			}
			attachmentInfo.setCreateUserId(rc.getUserId());
			attachmentInfo.setModifyTime(now);
			attachmentInfo.setBillno((String) attMap.get(ATT_BILLNO));
			boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
					&& !(this.getView() instanceof IMobileView) && !(ATT_FIELD_MOB
							.equals(this.getView().getEntityId()) && this.getView().getParentView() instanceof IMobileView);
			attachmentInfo.setClient(isWeb ? "web" : "mobile");
			attachmentInfo.setAppId((String) attMap.get(APPID));
			attachmentInfo.setFieldType(FieldType.AttachmentEdit);
			attachmentInfo.setFieldKey((String) attMap.get(ATT_KEY));
			attachmentInfo.setBillEntryPkId((String) attMap.get(BILL_ENTRY_PKID));
			resultList.add(attachmentInfo);
		}
		return resultList;
	}

	/**
	 * Builds AttachmentInfo from stored records, reading bill context from the model or, in the
	 * upload views, from the form's custom parameters; unlike the map version it sets no app id,
	 * field type or entry key.
	 */
	private List<AttachmentInfo> packageDynAttachmentInfoList(List<DynamicObject> attachs) {
		List<AttachmentInfo> resultList = new ArrayList<>(attachs.size());
		Date today = new Date();
		for (int i = 0; i < attachs.size(); i++) {
			DynamicObject attObj = attachs.get(i);
			String entityNum = "";
			String billPkId = "";
			String attKey = "";
			String billno = "";
			String entityId = this.getView().getEntityId();
			if (!ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityId) && !ATT_FIELD_MOB.equals(entityId)) {
				entityNum = FormMetadataCache.getFormConfig(this.getModel().getDataEntityType().getName())
						.getEntityTypeId();
				Object pkValue = this.getModel().getDataEntity().getPkValue();
				billPkId = pkValue == null ? "" : pkValue.toString();

				// 单据类型时获取单据编号
				MainEntityType dataEntityType = this.getModel().getDataEntityType();
				if (dataEntityType instanceof BillEntityType && StringUtils.isNotBlank(((BillEntityType) dataEntityType).getBillNo())) {
					billno = this.getModel().getDataEntity().getString(((BillEntityType) dataEntityType).getBillNo());
				}

				attKey = getKey();
			} else {
				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
				billPkId = (String) formShowParameter.getCustomParam(BILL_PK_ID);
				attKey = (String) formShowParameter.getCustomParam(ATT_KEY);
				billno = (String) formShowParameter.getCustomParam(ATT_BILLNO);
			}

			AttachmentInfo attachmentInfo = new AttachmentInfo();
			attachmentInfo.setAttSourceType(AttachmentType.attachmentfield);
			attachmentInfo.setAttKey(attKey);
			attachmentInfo.setAttPkId(attObj.getLong(ATT_ID));
			attachmentInfo.setEntityNum(entityNum);
			attachmentInfo.setBillPkId(billPkId);
			attachmentInfo.setBillno(billno);
			attachmentInfo.setExt(attObj.getString(ATT_TYPE));
			attachmentInfo.setFileName(attObj.getString(ATT_NAME));
			attachmentInfo.setFileSize(attObj.getLong(ATT_SIZE));
			attachmentInfo.setDownloadUrl(attObj.getString(ATT_URL));
			attachmentInfo.setPreviewUrl(attachmentInfo.getDownloadUrl().replace(DOWNLOAD_DO, PREVIEW_DO));
			attachmentInfo.setMark(attObj.getString(ATT_DESCRIPTION));
			attachmentInfo.setCreateTime(today);
			attachmentInfo.setCreateUserId(RequestContext.get().getUserId());
			attachmentInfo.setModifyTime(today);
			boolean isWeb = !"mobile".equals(RequestContext.get().getClient())
					&& !(this.getView() instanceof IMobileView) && !(ATT_FIELD_MOB
							.equals(this.getView().getEntityId()) && this.getView().getParentView() instanceof IMobileView);
			attachmentInfo.setClient(isWeb ? "web" : "mobile");

			resultList.add(attachmentInfo);
		}
		return resultList;
	}

	/**
	 * Writes into each map a four-character "visible" flag string (preview, download, rename,
	 * delete) and the hidden buttons, but only when both lists have the same length. For example,
	 * preview, download and delete allowed with rename hidden give "1101". The first info
	 * reporting the field invisible or disabled hides or disables the control once, using
	 * "attachmentfield" inside the upload view.
	 */
	private List<Map<String, Object>> packageAttachmentMapList(List<AttachmentInfo> attachmentInfoList,
			List<Map<String, Object>> data) {
		boolean visible = true;
		boolean enable = true;
		for (int i = 0; i < attachmentInfoList.size(); i++) {
			AttachmentInfo attachmentInfo = attachmentInfoList.get(i);
			if (data != null && data.size() == attachmentInfoList.size()) {
				Map<String, Object> attachmentMap = data.get(i);
				String visiablePreview = attachmentInfo.isVisiablePreview() ? "1" : "0";
				String visiableDownload = attachmentInfo.isVisiableDownload() ? "1" : "0";
				String visiableRename = attachmentInfo.isVisiableRename() ? "1" : "0";
				String visiableDelete = attachmentInfo.isVisiableDelete() ? "1" : "0";
				attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
				attachmentMap.put("hiddenBtn", attachmentInfo.getHiddenBtn());
			}
			if (visible && !attachmentInfo.isVisible()) {
				visible = false;
				if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
					this.getView().setVisible(visible, "attachmentfield");
				} else {
					this.getView().setVisible(visible, attachmentInfo.getAttKey());
				}
			}
			if (enable && !attachmentInfo.isEnable()) {
				enable = false;
				if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(this.getView().getEntityId())) {
					this.getView().setEnable(enable, "attachmentfield");
				} else {
					this.getView().setEnable(enable, attachmentInfo.getAttKey());
				}
			}
		}
		return data;
	}

	@ScriptDeprecated
	public void permissionQuery(Map<String, Object> args) {
		AttachmentKit.permissionQuery(this.getKey(), args, this.getView(), clientViewProxy);
	}

	@ScriptDeprecated
	public void beforeDownload(Map<String, Object> attach) {
		if (needEncrypt()) {
			FormShowParameter showParameter = AttachmentManageUtil.getFormParameterForEncrypt("0");
			Object fileInfo = attach.get("fileInfo");
			if (null != fileInfo) {
				showParameter.setCloseCallBack(new CloseCallBack("kd.bos.form.field.AttachmentEditEncrypt",
						"encryptDownloadAll"));
				showParameter.setCustomParam("encryptType", "3");
			} else {
				Object uid = attach.get(ATT_UID);
				showParameter.setCloseCallBack(new CloseCallBack("kd.bos.form.field.AttachmentEditEncrypt",
						"encryptDownload"));
				showParameter.setCustomParam("uid", uid);
			}
			showParameter.setCustomParam("methodKey", this.getKey());
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * Inside the entry upload view the parent bill's view decides, found through the parent page
	 * id; a blank parent page id is logged and counts as false.
	 */
	private boolean needEncrypt() {
		boolean needEncrypt;
		if (StringUtils.equals(this.getView().getEntityId(), ATT_ENTRYGRID_UPLOADVIEW_FORMID)) {
			String parentPageId = this.getView().getFormShowParameter().getParentPageId();
			if(StringUtils.isBlank(parentPageId)) {
				log.error("get parent page id is empty");
				return false;
			}
			IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
			needEncrypt = AttachmentManageUtil.needEncrypt(parentView, false);
		} else {
			needEncrypt = AttachmentManageUtil.needEncrypt(this.getView(), false);
		}
		return needEncrypt;
	}

	@ScriptDeprecated
	public void previewByNewTab(Map<String, Object> params) {
		int activedIndex = (Integer) params.get("activedIndex");
        @SuppressWarnings("unchecked")
        ArrayList<String> sortedUidList = (ArrayList<String>) params.get("sortedUids");
		Map<String, Object> requestParams = (Map<String, Object>) params.get("requestParams");
		DynamicObjectCollection dynamicObjects = getAttachColl(params);
		DynamicObjectCollection attObjs = getAttObjs(dynamicObjects, this.getView().getModel().getDataEntity().getDataEntityType().getName());
		for (DynamicObject att : attObjs) {
			String type = String.valueOf(att.get(ATT_TYPE));
			Object size = att.get(ATT_SIZE);
			Map<String, Object> param = AttachmentKit.ablePreViewParam(type, size);
			if (!this.getAttachmentModel().ablePreView(param)) {
				continue;
			}
			String url = String.valueOf(att.get(ATT_URL));
			if (url.contains("tempfile/download.do?configKey") || StringUtils.isBlank(att.get(PREVIEWURL))) {
				String previewUrl = this.getAttachmentModel().getTempFilePreviewUrl(url);
				att.set(PREVIEWURL, previewUrl);
			}
		}
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null,
				AttachmentKit.getPermissionEntityNum(this.getView()), AttachmentKit.getPermissionBillPkId(this.getView()),
				"2NJ5XVVCMBCL", this.getView(), false, this.getKey(), clientViewProxy);
		sortAtt(attObjs, sortedUidList);
		FormShowParameter formParameterForNewTab = AttachmentKit.getFormParameterForNewTab(attObjs, requestParams,
				activedIndex, hasPermission);
		this.getView().showForm(formParameterForNewTab);
	}

	/**
	 * Orders the objects by their uid's position in the client list; uids not in the list get -1
	 * and move to the front. For example, the list [u2,u1] turns u1,u2,u3 into u3,u2,u1.
	 */
	private void sortAtt(DynamicObjectCollection attObjs, ArrayList<String> sortedUidList) {
		Collections.sort(attObjs, (d1, d2) -> {
			int index1 = sortedUidList.indexOf(d1.get(ATT_UID));
			int index2 = sortedUidList.indexOf(d2.get(ATT_UID));
			return index1 - index2;
		});
	}

	@ScriptDeprecated
	public void getDisposableUrl(Map<String, Object> params) {
		String url = (String) params.get(ATT_URL);
		try {
			url = AttachmentUrlUtil.generateDisposableUrl(url, AttachmentKit.getPermissionEntityNum(this.getView()), AttachmentKit.getPermissionBillPkId(this.getView()));
		} catch (Exception e) {
			log.error("生成一次性链接出错。", e);
		}
		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put(ATT_URL, url);
		resultMap.put(ATT_UID, params.get(ATT_UID));
		clientViewProxy.invokeControlMethod(this.getKey(), "setDisposableUrl", resultMap);
	}

	@ScriptDeprecated
	public void attOuterOprClick(Map<String, Object> params) {
		if (!AttachmentCommonUtils.isAllowMobUpload()) {
			this.getView().showTipNotification(ResManager.loadKDString("操作失败。请前往公共设置-系统参数-附件图片参数-附件上传限制-手机上传附件开启手机上传附件功能。", "Attachment_0", BOS_SVC_METADATA));
			return;
		}
		String entityNum = AttachmentKit.getPermissionEntityNum(this.getView());
		Object billPkId = AttachmentKit.getPermissionBillPkId(this.getView());
		boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId,
				"2NJ5SR4NUEJ=", this.getView(), true, this.getKey(), clientViewProxy);
		if (!hasPermission) {
			return;
		}

		Object parentRow = params.get("pr");
		int pRow = parentRow == null ? -1 : (int) parentRow;
		Object curRow = params.get("r");
		int row = curRow == null ? -1 : (int) curRow;

		IPageCache pageCache = this.getView().getPageCache();
		// 要被记录的信息:
		// 1.key
		pageCache.put("redis_key_mobile_upload_control_key", this.getKey());
		// 2.来源
		pageCache.put("redis_key_upload_source", FieldType.AttachmentEdit.getValue());
		// 3.行号
		pageCache.put(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_ROW, String.valueOf(row));
		// 4.父行号
		pageCache.put(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW, String.valueOf(pRow));

		AttachmentCommonUtils.showQRPage(this.getView());
	}

	/**
	 * Reads and removes the synchronized attachment list before checking it, so a second call
	 * without new data returns at once. The parsed maps go to AttachmentKit.callBack together with
	 * whether the before-upload listeners cancel the upload.
	 */
	public void callBack() {
		IPageCache pageCache = this.getView().getPageCache();
		String syncAttachStr = pageCache.get(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
		pageCache.remove(AttachmentConstant.CACHE_KEY_SYNC_ATTACH);
		if (StringUtils.isBlank(syncAttachStr)) {
			return;
		}

		List<Map<String, Object>> syncAttach = SerializationUtils.fromJsonStringToList(syncAttachStr, Map.class);
		AttachmentKit.callBack(this.getView(), syncAttach, this, AttachmentKit.isCancelUpload(this, syncAttach, this.beforeUploadListeners));
	}
}
