/*
 * Attachment helpers for identifying files, routing them, counting their references and
 * configuring the encryption prompt for downloads and exports. getAttMd5 hashes temp-cache files
 * directly but registers stored files with the shared AttachManageService, which also backs the
 * reference-count methods. needEncrypt resolves a view to a form id and then to an entity type,
 * and reads a per-bill Boolean parameter. getFormParameterForEncrypt and addAction build the
 * confirm form and the client page action. getPath rewrites a file URL into a relative download or
 * preview endpoint.
 */
package kd.bos.form.attachment.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Optional;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.bill.IBillView;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AttachEncrypt;
import kd.bos.entity.datamodel.AttachEncryptConfirm;
import kd.bos.entity.datamodel.AttachmentEncryptConfig;
import kd.bos.entity.datamodel.Lifecycle;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.UrlUtil;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.SystemParamUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class AttachmentManageUtil {
	private static final String JWT_SUBJECT = "kdjwt";
	private static final String JWT_ID = "kd";
	private static final Log log = LogFactory.getLog(AttachmentManageUtil.class);
	/**
	 * Single service instance shared by getAttMd5 and both reference-count methods.
	 */
	private static final AttachManageService attachManageService = new AttachManageService();

    /**
     * Returns a content identifier for one attachment map. Temp-cache files are streamed and
     * MD5-hashed directly, while stored files are registered through the service and the
     * identifier it returns is passed back.
     */
    public static String getAttMd5(Map<String, Object> attMap, String fileSource) throws IOException {
        String url = (String) attMap.get("url");
        if (url.contains("tempfile/download.do?configKey")) {
            // Try-with-resources closes the cache stream once the hash is computed, even if
            // hashing throws.
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                return DigestUtils.md5Hex(in);
            }
        } else {
            if (StringUtils.isBlank(url)) {
                log.error("current url is empty");
                return "";
            } else {
                String path = UrlUtil.getParam(url, "path");
                path = URLDecoder.decode(path, "utf-8");
                if (StringUtils.isNotBlank(path)) {
                    // Collapses leading double slashes. replace acts on every "//" in the string,
                    // so "////a//b" becomes "//a/b" on the first pass and "/a/b" on the second.
                    while (path.startsWith("//")) {
                        path = path.replace("//", "/");
                    }
                    // 保存附件管理信息
                    AttachInfo attachInfo = new AttachInfo();
                    String fileName = attMap.get("name").toString();
                    attachInfo.setName(fileName);
                    // Size is optional; when present, its string form must parse as a long or a
                    // NumberFormatException escapes.
                    if (null != attMap.get("size")) {
                        attachInfo.setSize(Long.parseLong(attMap.get("size").toString()));
                    }
                    attachInfo.setSource(fileSource);
                    return attachManageService.queryIdentifyWithSave(attachInfo, path);
                } else {
                    log.error("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank -- path = " + path + " --- ,url = " + url);
                    // A URL with no usable path is a hard failure here, unlike an empty URL, which
                    // only logs and returns an empty string.
                    throw new KDBizException("kd.bos.form.field.AttachmentEdit.getAttMd5 path is blank");
                }
            }
        }
    }

	/**
	 * List views are checked first and use their bill form id, and bill views use their entity id.
	 * Any other view keeps the empty id, which the overload answers with false; exceptions are
	 * logged and also yield false.
	 */
	public static boolean needEncrypt(IFormView formView, boolean isExport){
		try{
			String formId = "";
			if (formView instanceof IListView){
				formId = ((IListView)formView).getBillFormId();
			}else if (formView instanceof IBillView){
				formId = formView.getEntityId();
			}
			return needEncrypt(formId,isExport);
		}catch (Exception e){
			log.error("encrypt file get bill param error:",e);
		}
		return false;
	}

	public static boolean needEncrypt(String formId,boolean isExport){
		boolean encrypt = false;
		String entityId = "";
		try{

			if (StringUtils.isEmpty(formId))
				return encrypt;
			// Download and export are governed by separate bill parameters, and isExport picks
			// which one is read.
			String key = "checkdownloadencrypt";
			if(isExport){
				key = "checkexportencrypt";
			}
			// The bill parameter is keyed by the entity type id from the form's metadata, not by
			// the form id itself.
			entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
			Optional<Object> billParam = SystemParamUtil.getBillParam(entityId,key);
			// Only a Boolean value switches encryption on; an absent or non-Boolean parameter
			// leaves the default false.
			if (billParam.isPresent() && billParam.get() instanceof Boolean){
				encrypt = (Boolean) billParam.get();
			}
		}catch (Exception e){
			log.error(String.format("encrypt file get bill param error formId is：%s，and entityId is:%s",formId,entityId) ,e);
		}
		return encrypt;
	}

	/**
	 * 构建文件加密确认页面的模态打开参数
	 */
	public static FormShowParameter getFormParameterForEncrypt(String encryptType){
		// Opens the bos_file_encrypt_confirm form modally and passes encryptType as a custom
		// parameter for that form to read.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("bos_file_encrypt_confirm");
		showParameter.setCustomParam("encryptType",encryptType);
		return showParameter;
	}

	public static void addAction(IClientViewProxy clientViewProxy,IFormView view){
		// Builds one config flagged for file encryption before download and attaches the same
		// instance to both panel and field, so both attachment control kinds share one setting.
		Lifecycle lifecycle = new Lifecycle();
		lifecycle.setBeforeDownload(Boolean.TRUE);
		AttachmentEncryptConfig encryptConfig = new AttachmentEncryptConfig();
		encryptConfig.setLifecycle(lifecycle);
		encryptConfig.setFileEncrypt(Boolean.TRUE);
		AttachEncryptConfirm encryptConfirm = new AttachEncryptConfirm();
		encryptConfirm.setAttachmentpanel(encryptConfig);
		encryptConfirm.setAttachmentfield(encryptConfig);
		AttachEncrypt encrypt = new AttachEncrypt();
		encrypt.setConfig(encryptConfirm);
		encrypt.setPageId(view.getPageId());
		// The action carries this view's page id so the client applies it to that page.
		clientViewProxy.addAction("setPageConfig",encrypt);
	}

	public static String getPath(String url,boolean isDownload){
		try{
			if (url.contains("tempfile/download.do?configKey") ||
					url.contains(URLEncoder.encode("tempfile/download.do?configKey","UTF-8"))){
				if (isDownload) {
					String tempUrl = url.contains("tempfile/download.do?configKey") ? url : URLDecoder.decode(UrlUtil.getParam(url, "path"), "UTF-8");
					return tempUrl.substring(tempUrl.indexOf("tempfile/download.do?configKey"));
				}
				String path = UrlUtil.getParam(url, "path");
				return "attachment/preview.do?path="+path+"&isFromCache=true";
			}else {
				// For stored files, the path parameter is copied as extracted into a relative
				// download.do or preview.do URL.
				String path = UrlUtil.getParam(url, "path");
				if (isDownload)
					return "attachment/download.do?path="+path;
				return "attachment/preview.do?path="+path;
			}

		}catch (Exception e){
			log.error("get path failed:",e);
		}
		// On any failure, the caller gets the original URL back unchanged.
		return url;
	}


    /**
     * Decrements the stored file's reference count through the service and returns the service's
     * result; increaseRefCount is the counterpart and discards the result.
     */
    public static int reduceRefCount(String path){
		return attachManageService.handleRefCount(path,false);
    }

	public static void increaseRefCount(String path){
	    attachManageService.handleRefCount(path,true);
	}
}
