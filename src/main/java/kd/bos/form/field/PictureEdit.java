/*
 * Server-side logic of a picture field. The bound URL is tagged with a permission entity number,
 * and the page cache holds two per-page lists: uids of images still uploading, written by
 * beforeUpload and cleared by uploadResult (so beforeUpload must run first), and removals queued
 * for records already loaded from the database. postBack reports uploads of existing image files
 * to the attachment manager service, thumbnail URLs are derived from the stored value by tag, and
 * click, watermark and preview requests run registered listeners or call the client through the
 * client view proxy.
 */
package kd.bos.form.field;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ThumbnailsParameter;
import kd.bos.entity.property.PictureProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.form.picture.common.PictureKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.service.ServiceFactory;
import kd.bos.svc.util.ImageUrlUtil;

@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.field.PictureEdit")
public class PictureEdit extends FieldEdit implements ISuportClick {

	private static final Log log = LogFactory.getLog(PictureEdit.class);

	/**
	 * Name under which ServiceFactory looks up the attachment manager service in postBack.
	 */
	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";
	private static final String ENTITY_NUM = "entityNum";
	private static final String BILL_PK_ID = "billPkId";
	private static final String DESCRIPTION = "description";
	
	private String operationKey;

	/**
	 * Prefix of the page-cache key; the page id follows it, and the entry holds a JSON list of
	 * uids of images still uploading.
	 */
	private static final String UPLOADING_KEY = "UploadingImg:";
	private static final String IMG_UID = "uid";
	
	public void addWaterMarkListener(WaterMarkListener listener) {
		waterMarkListeners.add(listener);
	}

	/**
	 * Listeners for both click phases; click runs all of them for beforeClick, then for click.
	 */
	protected List<ClickListener> clickListeners = new ArrayList<ClickListener>();
	protected List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();
	/**
	 * Every listener fills the single WaterMarkEvent built in getWaterMarkInfos.
	 */
	protected List<WaterMarkListener> waterMarkListeners = new ArrayList<WaterMarkListener>();

	@Override
	public Object getBindingValue(BindingContext bctx) {
		// A non-blank value gets the permission entity number bound in; that number comes from the
		// custom parameter pictureCheckPermissionEntityNumber, or the view's entity id when the
		// parameter is blank. A blank value is returned unchanged.
		Object bindingValue = super.getBindingValue(bctx);
		Object permissionEntity = this.getView().getFormShowParameter()
				.getCustomParam("pictureCheckPermissionEntityNumber");
		if ( StringUtils.isBlank(permissionEntity)) {
			permissionEntity = this.getView().getEntityId();
		}
		
		if(StringUtils.isNotBlank(bindingValue) && StringUtils.isNotBlank(permissionEntity))
		{
			return AttachmentUrlUtil.bindEntityNumber(bindingValue.toString(), permissionEntity.toString());
		}
		return bindingValue;
	}

	/**
	 * 上传前缓存信息
	 */
	public void beforeUpload(List<Map<String, Object>> images) {
		if (CollectionUtils.isEmpty(images)) {
			return;
		}
		// One list per page, shared with uploadResult through the page cache.
		String cacheKey = UPLOADING_KEY + this.getView().getPageId();
		IPageCache cache = this.getView().getService(IPageCache.class);
		String uploadingImgJson = cache.get(cacheKey);
		List<String> uploadingImgList;
		// Appends to any list already cached so earlier in-flight uploads are kept; the same uid
		// can be recorded twice.
		if (uploadingImgJson != null) {
			uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);
		} else {
			uploadingImgList = new ArrayList<>(images.size());
		}
		for (Map<String, Object> image : images) {
			// The uid must be a String or the cast throws; maps without a uid are skipped.
			String imgUid = (String) image.get(IMG_UID);
			if (imgUid != null) {
				uploadingImgList.add(imgUid);
			}
		}
		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
	}

	/**
	 * 上传结果
	 */
	public void uploadResult(List<Map<String, Object>> images) {
		if (CollectionUtils.isEmpty(images)) {
			return;
		}
		String cacheKey = UPLOADING_KEY + this.getView().getPageId();
		IPageCache cache = this.getView().getService(IPageCache.class);
		String uploadingImgJson = cache.get(cacheKey);
		// Nothing was recorded, so there is nothing to clear.
		if (StringUtils.isBlank(uploadingImgJson)) {
			return;
		}
		List<String> uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);
		for (Map<String, Object> image : images) {
			Object imgUid = image.get(IMG_UID);
			if (imgUid != null) {
				// remove(Object) drops only the first equal entry, so a uid recorded twice needs
				// two results to clear.
				uploadingImgList.remove(imgUid);
			}
		}

		// Example: cached [a, b] and a result for a stores [b]; a later result for b empties the
		// list, and the key is removed instead of an empty array being stored.
		if (uploadingImgList.size() == 0) {
			cache.remove(cacheKey);
		} else {
			cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
		}
	}

	public void remove(HashMap<String, Object> params) {
		// A missing url entry becomes the string "null" here.
		String path = String.valueOf(params.get("url"));
		// Key of the record being edited, passed on when the picture is removed at once.
		Object pkId = this.getView().getModel().getDataEntity().getPkValue();
		String decryptPath = AttachmentUrlUtil.decryptPath(path);
		log.debug("图片删除路径：" + decryptPath);
		try {
			// If decoding fails the error is logged and the decrypted but undecoded path is used.
			decryptPath = URLDecoder.decode(decryptPath, "UTF-8");
		} catch (Exception e) {
			log.error(e);
		}
		// Keeps only the text before the first &, so a/b.png&x=1 becomes a/b.png; the caller's map
		// is changed in place.
		params.put("url", decryptPath.split("&")[0]);
		params.put("fieldKey", this.getFieldKey());
		// Records not loaded from the database have the picture removed at once; loaded ones only
		// queue the removal in the page cache.
		if (!this.getView().getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			PictureKit.removePicture(params, pkId, this.getView());
		}else {
			// 已保存的数据先缓存待删除信息
			this.cacheRemoveData(params);
		}
		
	}

	private void cacheRemoveData(HashMap<String, Object> removeMap) {
		IPageCache pageCache = this.getView().getPageCache();
		// Per-page key; each call reads the stored JSON list, appends this map and writes the
		// whole list back, so removals build up in call order.
		String removeKey = "TempRemoveCache" + this.getView().getPageId();
		List<Map<String, Object>> cacheList = new ArrayList<>(16);
		String removeStr = pageCache.get(removeKey);
		if (StringUtils.isNotBlank(removeStr)) {
			cacheList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(removeStr, List.class);
		}
		cacheList.add(removeMap);
		String cacheMapToString = SerializationUtils.toJsonString(cacheList);
		pageCache.put(removeKey, cacheMapToString);
	}

	@Override
	public void postBack(Object value, int rowIndex, int parentRowIndex) {
		super.postBack(value, rowIndex, parentRowIndex);
		
		// The base postBack always runs first; only a non-blank value that the image file service
		// reports as existing is then logged as an upload.
		if (StringUtils.isNotBlank(value)
				&& FileServiceFactory.getImageFileService().exists(String.valueOf(value))) {
			List<AttachmentInfo> infos = new ArrayList<>();
			String path = String.valueOf(value);
			IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
					.getService(PictureEdit.I_ATTACHMENT_MANAGER_SERVICE);
			
			AttachmentInfo info = AttachmentOpLogUtil.packageAttachmentInfo(this.getView(), this.getKey(),
					FieldType.Image, AttachmentType.toolbar, path);
			infos.add(info);
			managerService.afterDoOperation(infos, AttachmentOpType.Upload);
		}
	}

	public void addClickListener(ClickListener listener) {
		this.clickListeners.add(listener);
	}

	/**
	 * 暂时没有用上功能
	 * @param listener
	 */
	public void addItemClickListener(ItemClickListener listener) {
		this.itemClickListeners.add(listener);
	}

	@KSMethod
	@SimplePropertyAttribute
	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public void showPic(){
		// The field value must be a String or the cast throws; it is passed unchanged to the modal
		// form ide_showPic.
		String value = (String) getModel().getValue(getFieldKey());
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("ide_showPic");
		parameter.setCustomParam("value", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}
	
	public void click() {
		// Every click listener sees beforeClick even after one cancels; click runs only if the
		// shared event ends uncancelled.
		BeforeClickEvent e = new BeforeClickEvent(this);
		this.fireBeforeClick(e);

		if (!e.isCancel()) {
			ClickEvent e1 = new ClickEvent(this);
			this.fireClick(e1);
		}
	}
	
	public List<ThumbnailsParameter> getThumbnailsParams(){
		// The field must be bound to a PictureProp, or this cast throws.
		PictureProp pictureProp = (PictureProp)getModel().getProperty(getFieldKey());
		return pictureProp.getThumbnailsParams();
	}
	
	public String getOriginalPictrue() {
		String url = (String) getModel().getValue(getFieldKey());
		// The greedy pattern strips everything from _thumbnails_ to the last dot, so
		// img/a_thumbnails_s.png becomes img/a.png.
		if(StringUtils.isNotBlank(url) && StringUtils.contains(url, "_thumbnails_")) {
			url = StringUtils.replacePattern(url, "_thumbnails_.*\\.", ".");
		}
		return url;
	}
	
	public Map<String, String> getThumbnailsURLs(){
		Map<String, String> map = new HashMap<String, String>();
		
		List<ThumbnailsParameter> thumbnailsParams = getThumbnailsParams();
		
		// Returns an empty map when there are no thumbnail settings or the field value is blank.
		if( thumbnailsParams==null || thumbnailsParams.isEmpty() ) {
			return map;
		}
		
		String url = (String) getModel().getValue(getFieldKey());
		if(StringUtils.isNotBlank(url)) {
			String originalPictrue = getOriginalPictrue();
			// Each URL is built from the original picture, so a stored thumbnail value still
			// yields the right siblings; a repeated tag overwrites the same entry.
			for(ThumbnailsParameter thumbnailsParameter : thumbnailsParams) {
				String thumbnailsTag = thumbnailsParameter.getThumbnailsTag();
				String thumbnailsURL = processPathString(originalPictrue, thumbnailsTag);
				map.put(thumbnailsTag, thumbnailsURL);
			}
		}
		
		return map;
	}
	
	
	/**
	 * Inserts _thumbnails_ and the tag before the last dot, e.g. img/a.png with tag s gives
	 * img/a_thumbnails_s.png; a blank tag returns the path unchanged. With a non-blank tag the
	 * path must contain a dot, or substring gets -1 and throws.
	 */
	private static String processPathString(String srcPath, String thumbnailsTag) {
		String distPath = srcPath;
		
		if(StringUtils.isNotBlank(thumbnailsTag)) {
			String prefix = distPath.substring(0, StringUtils.lastIndexOf(srcPath, "."));
			String suffix = distPath.substring(StringUtils.lastIndexOf( srcPath, "."));
			distPath = String.format("%s_thumbnails_%s%s", prefix, thumbnailsTag, suffix);
		}
		
		return distPath;
	}
	
	private void fireBeforeClick(BeforeClickEvent e) {
		for (ClickListener l : this.clickListeners) {
			l.beforeClick(e);
		}
	}

	private void fireClick(ClickEvent e) {
		if (this.clickListeners != null) {
			for (ClickListener l : this.clickListeners) {
				l.click(e);
			}
		}
	}
	
	public void setShowWaterMark(boolean isShowWaterMark) {
		// Sends a map with key show to the client method setShowWaterMark of this control.
		Map<String, Object> map = new HashMap<>();
		map.put("show", isShowWaterMark);
		IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "setShowWaterMark", map);
	}

	public void getWaterMarkInfos() {
		if (this.waterMarkListeners != null) {
			// One event is shared by all listeners, and its map is sent to the client after they
			// have all run, even when no listener is registered.
			WaterMarkEvent evt = new WaterMarkEvent(this);
			for (WaterMarkListener l : waterMarkListeners) {
				l.getWaterMarkInfos(evt);
			}
			IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(this.getKey(), "setWaterMarkInfos", evt.getMap());
		}
	}

    public void getImagePreviewUrl(List<String> urlList) {
        // Reassigning the parameter leaves the caller's variable untouched; only the converted
        // list is logged and sent to the client as imageFreeUrl.
        urlList = ImageUrlUtil.getImageFreeUrl(urlList);

        IClientViewProxy clientViewProxy = this.view.getService(IClientViewProxy.class);
        log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- " + SerializationUtils.toJsonString(urlList));
        clientViewProxy.invokeControlMethod(this.getKey(), "imageFreeUrl", urlList);
    }
}
