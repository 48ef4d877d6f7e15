/*
 * Server side of an image list control. The client calls beforeUpload, upload, remove and
 * afterReOrder, and each call becomes events for registered listeners. Between beforeUpload and
 * upload, the uids of images still uploading are kept as a JSON list in the page cache, keyed per
 * page, and cleared as uploads land. upload also writes file-bill mappings, caches temp-file
 * permissions and notifies the attachment manager service before listeners run. Removals on saved
 * entities are queued in the page cache instead of applied at once.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeImageUploadEvent;
import kd.bos.form.control.events.BeforeImageUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.WaterMarkEvent;
import kd.bos.form.control.events.WaterMarkListener;
import kd.bos.form.picture.common.PictureKit;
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
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.log4j.Logger;

/**
 * ImageList 控件
 */
@KSObject
@DataEntityTypeAttribute(name = "kd.bos.form.control.ImageList")
@SdkPublic
public class ImageList extends Container {

	private static final String IMG_UID = "uid";

	private static Logger log = Logger.getLogger(ImageList.class);

	private static final String I_ATTACHMENT_MANAGER_SERVICE = "IAttachmentManagerService";

	/**
	 * Prefix joined with the page id, so each page keeps its own list of pending upload uids.
	 */
	private static final String IMAGE_LIST_UPLOADING_KEY = "ImageList_UploadingImg:";

	// 上传变化事件
	protected List<UploadListener> uploadListeners = new ArrayList();

	// 水印事件
	protected List<WaterMarkListener> waterMarkListeners = new ArrayList();

	// 上传前事件列表
	protected List<BeforeImageUploadListener> beforeImageUploadListeners = new ArrayList(10);

	/**
	 * 当需要显示水印时调用。
	 * 
	 * @param listener 水印listener
	 */
	@ScriptDeprecated
	public void addWaterMarkListener(WaterMarkListener listener) {
		waterMarkListeners.add(listener);
	}

	/**
	 * 当图片有上传或删除时调用。
	 * 
	 * @param listener 上传监听
	 */
	@KSMethod
	public void addUploadListener(UploadListener listener) {
		uploadListeners.add(listener);
	}

	/**
	 * <p>
	 * 图片上传前加监听，在上传图片成功之前增加相关信息。
	 * </p>
	 * 
	 * @param listener 上传前监听
	 */
	@KSMethod
	public void addBeforeUploadListener(BeforeImageUploadListener listener) {
		beforeImageUploadListeners.add(listener);
	}

	/**
	 * <p>
	 * 上传前，表单引擎内部调用，用于触发所有上传前图片监听的方法。
	 * </p>
	 * 
	 * @param images 上传前的图片信息
	 */
	public void beforeUpload(List<Map<String, Object>> images) {
		// With no images, no listener is called and the cache is left as it was.
		if (CollectionUtils.isEmpty(images)) {
			return;
		}

		BeforeImageUploadEvent beforeImageUploadEvent = new BeforeImageUploadEvent(this, images);
		// Listeners run before uids are read, so any change they make to the maps' uid entries is
		// what gets recorded.
		for (BeforeImageUploadListener l : beforeImageUploadListeners) {
			l.beforeImageUpload(beforeImageUploadEvent);
		}

		String cacheKey = IMAGE_LIST_UPLOADING_KEY + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingImgJson = cache.get(cacheKey);
		List<String> uploadingImgList;
		// Appends to uids already pending from earlier calls on this page instead of replacing
		// them.
		if (uploadingImgJson != null) {
			uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);
		} else {
			uploadingImgList = new ArrayList<>(images.size());
		}

		// 保存uid列表到缓存
		for (Map<String, Object> image : images) {
			String imgUid = (String) image.get(IMG_UID);
			// Images without a uid are not tracked, so they never hold up clearing the cache.
			if (imgUid != null) {
				uploadingImgList.add(imgUid);
			}
		}
		cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
	}

	/**
	 * 图片上传时由客户端调用。
	 * 
	 * @param infos 上传图片的信息,内容包括url、name、uid
	 */
	@ScriptDeprecated
	public void upload(List<Object> infos) {
		log.info("触发 - > 上传事件");
		List<Object> urls = new ArrayList<Object>(10);
		List<Object> names = new ArrayList<Object>(10);
		List<AttachmentInfo> attInfos = new ArrayList<>(infos.size());

		String cacheKey = IMAGE_LIST_UPLOADING_KEY + getView().getPageId();
		IPageCache cache = getView().getService(IPageCache.class);
		String uploadingImgJson = cache.get(cacheKey);
		// This reconciliation runs only when beforeUpload recorded something. An emptied list
		// removes the key so later uploads start clean. List.remove drops one occurrence per
		// match, so a uid recorded twice needs two completions.
		if (StringUtils.isNotEmpty(uploadingImgJson)) {
			// 缓存有值，说明；会话中存在图片在上传，需要比对是否所有图片都上传完成，若完成，清理缓存
			List<String> uploadingImgList = SerializationUtils.fromJsonStringToList(uploadingImgJson, String.class);
			for (Object o : infos) {
				Map<String, String> imageInfo = (Map<String, String>) o;
				Object imgUid = imageInfo.get(IMG_UID);
				if (imgUid != null) {
					uploadingImgList.remove(imgUid);
				}
			}

			if (uploadingImgList.size() == 0) {
				cache.remove(cacheKey);
			} else {
				cache.put(cacheKey, SerializationUtils.toJsonString(uploadingImgList));
			}
		}
		// urls and names stay index-aligned with one entry per info, and each URL also yields an
		// AttachmentInfo for the mapping and service calls.
		for (Object o : infos) {
			Map<String, String> imageInfo = (Map<String, String>) o;
			String url = imageInfo.get("url");
			String name = imageInfo.get("name");
			urls.add(url);
			names.add(name);
			// 根据上传信息生成附件信息
			AttachmentInfo attInfo = AttachmentOpLogUtil
					.packageAttachmentInfo(getView(), getKey(), FieldType.Image, AttachmentType.image, url);
			attInfos.add(attInfo);

		}
		// 同步写入关系
		BillFileMappingWriter.syncWriteFileBillMapping(attInfos);

		/** 单据内文件预览、下载，需要使用缓存标识进行授权判断 */
		for (Object url : urls) {
			// Null, non-string or empty URLs get no permission entry; every other URL is tied to
			// this form's id and service app id.
			if (url instanceof String && StringUtils.isNotEmpty(url.toString())) {
				UrlUtil.cacheTempFilePermissionParam(url.toString(),
						this.view.getFormShowParameter().getFormId(),
						this.view.getFormShowParameter().getServiceAppId());
			}
		}

		// 调用IAttachmentManagerService.afterDoOperation方法
		IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory.getService(I_ATTACHMENT_MANAGER_SERVICE);
		managerService.afterDoOperation(attInfos, AttachmentOpType.Upload);

		// Listeners receive URLs and names as parallel arrays; the null argument leaves that event
		// slot empty.
		UploadEvent e = new UploadEvent(this, urls.toArray(), names.toArray(), null, this.getKey());
		fireUpload(e);
	}

	/**
	 * 当删除一个图片时由客户端调用
	 * 
	 * @param items 需要删除的相关图片数据
	 */
	@ScriptDeprecated
	public void remove(List<Object> items) {
		AttachmentKit.getPermissionEntityNum(getView());
		// + 增加缓存，使public方法正常传值
		IPageCache pageCache = getView().getPageCache();
		Object pkId = getView().getModel().getDataEntity().getPkValue();
		// Pending removals for this page accumulate under this key across calls and are read back
		// only when the cached value is non-blank.
		String removeKey = "TempRemoveCache" + getView().getPageId();
		List<HashMap<String, Object>> cacheList = new ArrayList<HashMap<String, Object>>(10);
		String removeStr = pageCache.get(removeKey);
		if (StringUtils.isNotBlank(removeStr)) {
			cacheList = SerializationUtils.fromJsonString(removeStr, List.class);
		}
		log.info("触发 - > 删除事件");
		List<Object> urls = new ArrayList<Object>(10);
		List<Object> indexs = new ArrayList<Object>(10);
		for (Object item : items) {
			HashMap<String, Object> imageInfo = (HashMap<String, Object>) item;
			// String.valueOf turns a missing url into the text "null" rather than null.
			String url = String.valueOf(imageInfo.get("url"));
			Object index = imageInfo.get("index");
			indexs.add(index);
			urls.add(url);
			// 新增字段给图片清单，防止url改变查不到到图片
			imageInfo.put("fieldKey", getKey());
			// When the entity was not loaded from the database, the picture is removed at once.
			// Otherwise the item map is queued, and the whole list is rewritten to the cache after
			// each item.
			if (!getView().getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
				PictureKit.removePicture(imageInfo, pkId, getView());
			} else {
				// + 缓存起来，再去数据库删除
				cacheList.add(imageInfo);
				String cacheMapToString = SerializationUtils.toJsonString(cacheList);
				pageCache.put(removeKey, cacheMapToString);
			}
		}

		// The event carries URLs and the client's indexes as parallel arrays.
		UploadEvent e = new UploadEvent(this, urls.toArray(), indexs.toArray(), this.getKey());
		fireRemove(e);
	}

	/**
	 * 当图片重新布局时
	 * 
	 * @param imageReOrderInfo 图片重新布局的起始位置
	 */
	@ScriptDeprecated
	public void afterReOrder(Map<String, Object> imageReOrderInfo) {
		// Both keys must hold Integer values; a missing key fails on unboxing.
		int startIndex = (Integer) imageReOrderInfo.get("startIndex");
		int destinationIndex = (Integer) imageReOrderInfo.get("destinationIndex");
		UploadEvent e = new UploadEvent(this, startIndex, destinationIndex);

		fireAfterReOrder(e);
	}

	/**
	 * Listeners are called in registration order, and an exception from one stops the rest.
	 */
	private void fireUpload(UploadEvent e) {
		if (uploadListeners != null) {
			for (UploadListener l : uploadListeners) {
				l.upload(e);
			}
		}
	}

	private void fireAfterReOrder(UploadEvent e) {
		if (uploadListeners != null) {
			for (UploadListener l : uploadListeners) {
				l.afterReOrder(e);
			}
		}
	}

	private void fireRemove(UploadEvent e) {
		if (uploadListeners != null) {
			for (UploadListener l : uploadListeners) {
				l.remove(e);
			}
		}
	}

	@ScriptDeprecated
	public void bindData(BindingContext object) {
		log.info(object);
	}

	/**
	 * <p>
	 * 设置界面上图片清单URL。
	 * </p>
	 * 
	 * @param urls 图片清单URL
	 */
	@KSMethod
	@ScriptDeprecated
	public void setImageUrls(String[] urls) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// Replaces the client's "v" property with the whole array; nothing is kept on the server
		// side.
		proxy.setFieldProperty(this.getKey(), "v", urls);
	}

	/**
	 * <p>
	 * 显示或隐藏水印.在IFormPlugin#beforeBindData之前需要调用，不然无法得到回调
	 * </p>
	 * 
	 * @param isShowWaterMark 是否显示水印
	 */
	@ScriptDeprecated
	public void setShowWaterMark(boolean isShowWaterMark) {

		// The client method receives a single map argument of the form {show: boolean}.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("show", isShowWaterMark);

		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(this.getKey(), "setShowWaterMark", map);
	}

	/**
	 * 在IFormPlugin#beforeBindData之前设置水印数据，返回数据只支持字符串
	 * ，如：
	 * addWaterMarkListener(new WaterMarkListener() { @Override public void
	 * getWaterMarkInfos(WaterMarkEvent waterMarkEvent) { Object obj =
	 * view.getModel().getValue("t_bos_billuseralgo_b","4");
	 * waterMarkEvent.addDataOption("key1", String.valueOf(obj));
	 * waterMarkEvent.addDataOption("key2", "value2"); } });
	 */
	public void getWaterMarkInfos() {
		// All listeners add to one shared event, and its collected map is sent in a single call
		// even when no listener is registered.
		if (waterMarkListeners != null) {
			WaterMarkEvent evt = new WaterMarkEvent(this);
			for (WaterMarkListener l : waterMarkListeners) {
				l.getWaterMarkInfos(evt);
			}
			IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
			clientViewProxy.invokeControlMethod(this.getKey(), "setWaterMarkInfos", evt.getMap());
		}
	}

	/**
	 * 获取图片无水印访问地址。
	 * 
	 * @param urlList 原始地址列表
	 */
	@ScriptDeprecated
	public void getImagePreviewUrl(List<String> urlList) {
		// Only the list returned by ImageUrlUtil is logged and sent to the client's imageFreeUrl
		// method.
		urlList = ImageUrlUtil.getImageFreeUrl(urlList);
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		log.info("kd.bos.form.control.ImageList#getImagePreviewUrl imageFreeUrl--- "
				+ SerializationUtils.toJsonString(urlList));
		clientViewProxy.invokeControlMethod(this.getKey(), "imageFreeUrl", urlList);

	}

	@Override
	@ScriptDeprecated
	public void postBack(Object value) {
		// Adds nothing to the container's own handling.
		super.postBack(value);
	}

}
