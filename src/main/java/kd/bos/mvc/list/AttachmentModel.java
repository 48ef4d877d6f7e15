/*
 * Serves attachment-panel data for bill pages by turning a data model into a form id and bill
 * primary key for AttachmentServiceHelper. The deprecated overloads pass a null entityId to fuller
 * ones, which then default enableTempAccess to true and dragAtm to false. Saved-attachment reads
 * and uploads act only on a BillModel, while temporary operations are keyed by page id instead of
 * primary key. No state is kept beyond the logger.
 */
package kd.bos.mvc.list;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;

/**
 * 附件实现
 */
public class AttachmentModel implements IAttachmentModel{

	private static final Log log = LogFactory.getLog(AttachmentModel.class);
	
	@Override
	@Deprecated
	public List<Map<String, Object>> getData(IDataModel model, String attachKey) {
		// A null entityId makes every fuller overload derive the form id from the model's entity
		// type.
		return getData(model, attachKey, null);
	}
	
	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId) {
		// Temporary access is enabled by default.
		return getData(model, attachKey, entityId, true);
	}

	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
			boolean enableTempAccess) {
		// Drag-sorted attachments are off by default.
		return getData(model, attachKey, entityId, enableTempAccess, false);
	}
	
	@Override
	public List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId,
			boolean enableTempAccess, boolean dragAtm) {
		List<Map<String, Object>> data;
		// Only a BillModel has a bill to read from; any other model gets an empty list.
		if(model instanceof BillModel) {
			// The bill's primary key is read from the current entity through the entity type's key
			// property.
			Object pkId = model.getDataEntity().get(model.getDataEntityType().getPrimaryKey());
			// The helper's result is keyed by the stringified primary key, so a key of 1001 is
			// looked up as "1001"; a bill with no attachments yields a fresh empty list, never
			// null.
			data = AttachmentServiceHelper.getAttachments(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, new Object[]{pkId}, attachKey, enableTempAccess, dragAtm).getOrDefault(String.valueOf(pkId), new ArrayList<>());
		} else {
			data = new ArrayList<>();
		}
		return data;
	}

	@Override
	@Deprecated
	public List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId) {
		return getTempData(model, attachKey, pageId, null);
	}

	@Override
	public List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId, String entityId) {
		List<Map<String, Object>> data;
		if(model instanceof BillModel) {
			// Temporary attachments are grouped by page id, so they can be listed before the bill
			// has a saved primary key.
			data = AttachmentServiceHelper.getTempAttachments(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, pageId, attachKey);
		} else {
			data = new ArrayList<>();
		}
		return data;
	}

	@Override
	@Deprecated
	public void remove(IDataModel model, Map<String, Object> attach) {
		remove(model, attach, null);
	}

	@Override
	public void remove(IDataModel model, Map<String, Object> attach, String entityId) {
		// The attachment is identified by its "uid" entry together with the form id and the
		// current bill's primary key.
		AttachmentServiceHelper.remove(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, model.getDataEntity().get(model.getDataEntityType().getPrimaryKey()), attach.get("uid"));
	}

	@Override
	@Deprecated
	public void removeTemp(IDataModel model, String pageId, Map<String, Object> attach) {
		removeTemp(model, pageId, attach, null);
	}

	@Override
	public void removeTemp(IDataModel model, String pageId, Map<String, Object> attach, String entityId) {
		// Temporary removal is scoped by form id, page id and uid, with no primary key involved.
		AttachmentServiceHelper.removeTemp(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, pageId, attach.get("uid"));
	}

	@Override
	@Deprecated
	public void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments) {
		upload(model, attachKey, attachments, null);
	}

	@Override
	public void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments, String entityId) {
		// Uploads from non-bill models are ignored without error.
		if(model instanceof BillModel) {
			AttachmentServiceHelper.upload(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, model.getDataEntity().get(model.getDataEntityType().getPrimaryKey()), attachKey, attachments);
		}
	}
	
	@Override
	@Deprecated
	public void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments) {
		uploadTemp(model, attachKey, pageId, attachments, null);
	}

	@Override
	public void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments, String entityId) {
		// A blank page id also skips the upload, since temporary files are grouped by page.
		if(model instanceof BillModel && StringUtils.isNotBlank(pageId)) {
			AttachmentServiceHelper.uploadTemp(StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId, pageId, attachKey, attachments);
		}
	}
	
	@Override
	public String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString) {
		return AttachmentServiceHelper.getCacheJsonString(attachKey, attachments, cacheJsonString);
	}
	
	@Override
	public void mark(String uid, String description) {
		AttachmentServiceHelper.mark(uid, description);
	}

	@Override
	public void mark(String uid, String description, String attPkId) {
		AttachmentServiceHelper.mark(uid, description, attPkId);
	}
	
	@Override
	public void rename(String uid, String name) {
		AttachmentServiceHelper.rename(uid, name);
	}

	@Override
	public void rename(String uid, String name, String attPkId) {
		AttachmentServiceHelper.rename(uid, name, attPkId);
	}
	
	@Override
	public String getTempFilePreviewUrl(String path) {
		try {
			// The auth-code parameter is removed first, so it never appears in the result.
			path = AttachmentUrlUtil.clearUrlParam(path,"kd_auth_code");//url去除认证参数
			if (StringUtils.isNotBlank(path) && path.contains("tempfile/download.do?configKey")) {
				String url = UrlService.getAttachmentPreviewUrl("");
				// One trailing slash is trimmed so the encoded path joins the base without a
				// doubled separator.
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				return url + URLEncoder.encode(path,"utf-8") + "&isFromCache=true";
			} else {
				return path;
			}
		} catch (Exception e) {
			// On any failure the path is logged and null is returned instead of throwing.
			log.error("编码临时文件预览url失败,path = " + path);
			return null;
		}
	}

	@Override
	public String checkSpeSymbol(String fileName) {
		return AttachmentServiceHelper.checkSpeSymbol(fileName);
	}

	@Override
	public boolean ablePreView(Map attMap) {
		return AttachmentServiceHelper.ablePreView(attMap);
	}
}
