/*
 * Adapts the attachment-field model interface to static helper calls, keeping no state beyond a
 * logger. Most methods pass straight through; saveAttachments first picks the form id to save
 * under, and getTempFilePreviewUrl turns temporary-download paths into preview URLs.
 */
package kd.bos.mvc.attachment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IAttachmentFieldModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;

public class AttachmentFieldModel implements IAttachmentFieldModel {
	
	private static final Log log = LogFactory.getLog(AttachmentFieldModel.class);
	
	@Override
	public List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityId, List<Map<String, Object>> attachs) {
		// Without a model there is no entity type to fall back on, so a null model saves nothing
		// and returns an empty, mutable list.
		if (model != null) {
			// An explicit entityId wins; a blank or null one falls back to the model's entity type
			// name.
			String formId = StringUtils.isBlank(entityId) ? model.getDataEntityType().getName() : entityId; 
			
			return AttachmentFieldServiceHelper.saveAttachments(formId, pageId, attachs);
			
		}
		return new ArrayList<>();
		
	}

	@Override
	public void deleteAttachments(String formId, String tableName, Map<String, Object> attachs) {
		AttachmentFieldServiceHelper.removeAttachments(formId, tableName, attachs);
		
	}

	@Override
	public void mark(String uid, LocaleString description) {
		AttachmentFieldServiceHelper.saveMark(uid, description);
	}

	@Override
	public void mark(String uid, LocaleString description, String attPkId) {
		AttachmentFieldServiceHelper.saveMark(uid, description, attPkId);
	}

	@Override
	public void rename(String uid, String name) {
		AttachmentFieldServiceHelper.rename(uid, name);
	}

	@Override
	public void rename(String uid, String name, String attPkId) {
		AttachmentFieldServiceHelper.rename(uid, name, attPkId);
	}

	@Override
	public void setDragSeq(Integer dragSeq, String attPkId) {
		AttachmentFieldServiceHelper.saveDragSeq(dragSeq, attPkId);
	}

	@Override
	public boolean ablePreView(String type) {
		return AttachmentFieldServiceHelper.ablePreView(type);
	}

	@Override
	public String getTempFilePreviewUrl(String path) {
		try {
			// The auth-code parameter is stripped before any check, so neither the returned path
			// nor the encoded preview URL carries it.
			path = AttachmentUrlUtil.clearUrlParam(path,"kd_auth_code");//url去除认证参数
			// Only temporary-download paths are rewritten; any other path, blank included, comes
			// back as cleaned.
			if (StringUtils.isNotBlank(path) && path.contains("tempfile/download.do?configKey")) {
				String url = UrlService.getAttachmentPreviewUrl("");
				// One trailing slash is dropped, so a base ending in "/preview/" and path P give
				// ".../preview" + encode(P) + "&isFromCache=true".
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				return url + URLEncoder.encode(path,"utf-8") + "&isFromCache=true";
			} else {
				return path;
			}
		} catch (Exception e) {
			// Any failure, cleaning included, is logged with the path and returned as null, so
			// callers must handle a null URL.
			log.error("临时文件编码路径失败,path = " + path);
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
