/*
 * Helpers for attachment panels and attachment fields. They run before-upload listeners and tell
 * the client which attachments to cancel, then route the client's upload callback into the panel
 * or field. They also answer preview and download permission queries, gather the system parameters
 * the client uses for previews, and download a URL into memory. Permission lookups share one rule:
 * on the entry-grid or mobile attachment-field upload forms, the entity number and bill id come
 * from custom parameters set by the opening form, not from that form's own data entity. Callers
 * are expected to get the cancel flag from isCancelUpload and pass it into callBack.
 */
package kd.bos.form.attachment.common;

import com.google.common.primitives.Ints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.attachment.util.AttachmentConstant;
import kd.bos.form.attachment.util.ParamUtil;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.web.actions.utils.FilePremissionUtil;

import org.apache.commons.io.IOUtils;

public class AttachmentKit {

	/**
	 * Cache with the empty region name; it holds the TempFileCheckId entries written by
	 * cacheTempFileParam.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	/**
	 * Region FILEINFO; it holds the full attachment map of each temporary file under FileInfo plus
	 * the temp file id.
	 */
	private static DistributeSessionlessCache fileInfoRedisCache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("FILEINFO", new DistributeCacheHAPolicy(true, true));
	private static final String ATT_UID = "uid";
	private static final String ATT_STATUS = "status";
	private static final String ATT_SUCCESS = "success";
	private static final String ATT_URL = "url";
	private static final String ENTITY_NUM = "entityNum";
	private static final String BILL_PK_ID = "billPkId";
	private static final String BOS_SVC_METADATA = "bos-svc-metadata";

	/**
	 * For this form id and the next one, the permission helpers read entity number, app id and
	 * bill id from custom parameters instead of the form's own data entity.
	 */
	private static final String ATT_ENTRYGRID_UPLOADVIEW_FORMID = "bos_entryattach_upload";
	private static final String ATT_FIELD_MOB = "bos_mobtb_attfield_upload";
	private static final String LOG_APPID = "logAppId";
	private static final String LOG_ENTITY_NUM = "logEntityNum";
	private static final String ATT_UPLOADING = "uploading";
	private static final String ATT_ERROR = "error";
	private static final String ATT_CANCEL = "canceled";
	/**
	 * Single-letter status codes stored on attachment objects; dynamicAttachObjToMap turns them
	 * into the client's status words above.
	 */
	private static final String ATT_UPLOADING_STATUS = "A";
	private static final String ATT_SUCCESS_STATUS = "B";
	private static final String ATT_ERROR_STATUS = "C";
	private static final String ATT_CANCEL_STATUS = "D";

	private static Log log = LogFactory.getLog(AttachmentKit.class);

	/**
	 * 附件前拦截（附件插件）
	 */
	@Deprecated
	public static void fireBeforeUpload(String key, BeforeAttachmentUploadEvent evt,
			List<BeforeAttachmentUploadListener> beforeUploadListeners, IClientViewProxy clientViewProxy) {

		// 遍历附件侦听器
		for (BeforeAttachmentUploadListener l : beforeUploadListeners) {
			// Every listener gets the same event object, so a later listener sees any cancel flag
			// or cancel list set by an earlier one.
			l.beforeAttachmentUpload(evt);
		}

		// 获取要取消的附件UID列表，并返回前端
		List<String> cancelList = new ArrayList<>();
		// When no listener cancelled, nothing is sent to the client.
		if (!evt.isCancel()) {
			return;
		}
		List<Map<String, Object>> sourceAttachments = evt.getSourceAttachments();
		List<Map<String, Object>> cancelAttachments = evt.getCancelAttachments();
		// A source uid is collected once for each matching cancel entry, and non-string source
		// uids are skipped. Example: source uids [a, b, c] and cancel uids [b] send ["b"].
		for (Map<String, Object> cancelAttachment : cancelAttachments) {
			for (Map<String, Object> sourceAttachment : sourceAttachments) {
				Object sourceUid = sourceAttachment.get(ATT_UID);
				if (!(sourceUid instanceof String)) {
					continue;
				}
				if (sourceUid.equals(cancelAttachment.get(ATT_UID))) {
					cancelList.add((String) sourceUid);
				}
			}
		}
		clientViewProxy.invokeControlMethod(key, "cancelUploadAttachment", cancelList);
	}

	/**
	 * 前置提醒
	 */
	public static void fireBeforeUpload(String key, BeforeAttachmentUploadEvent evt,
			List<BeforeAttachmentUploadListener> beforeUploadListeners, IClientViewProxy clientViewProxy,
			IFormView view) {
		// 执行原有动作
		fireBeforeUpload(key, evt, beforeUploadListeners, clientViewProxy);
		// The event's cancel flag is still set after the delegated call, so the tip appears only
		// when that call already sent the cancel list.
		if (!evt.isCancel())
			return;
		// 前端提醒
		String cancelMsg = ResManager.loadKDString("系统不允许上传该文件，请联系管理员处理。", "AttachmentPanel_1", BOS_SVC_METADATA);
		// A listener's own message replaces the default text; the notification is shown with a
		// duration argument of 3000.
		if (StringUtils.isNotBlank(evt.getMsg())) {
			cancelMsg = evt.getMsg();
		}
		view.showTipNotification(cancelMsg, 3000);
	}

	/**
	 * 临时文件附件的校验信息与文件信息写入缓存
	 * 
	 * @param attach
	 */
	public static void cacheTempFileParam(Map<String, Object> attach, IFormView view) {

		// Only successful uploads whose url points at the temp-file download with a configKey are
		// cached. Such an attachment must carry url and entityNum, because both are read through
		// toString.
		if (ATT_SUCCESS.equals(attach.get(ATT_STATUS))) {
			if (attach.get(ATT_URL).toString().contains("tempfile/download.do?configKey")) {
				String url = (String) attach.get(ATT_URL);
				// The id query parameter is the temp file id, and it keys the entries in both
				// caches; both entries get the same 7200 expiry argument.
				String tempFileId = UrlUtil.getParam(url, "id");
				Map<String, Object> refEntitiyMap = new HashMap<>(2);
				refEntitiyMap.put(ENTITY_NUM, attach.get(ENTITY_NUM).toString());
				refEntitiyMap.put("appId", view.getFormShowParameter().getServiceAppId());
				// Taken from getPermissionBillPkId, so an unsaved record is cached with bill id 0.
				refEntitiyMap.put(BILL_PK_ID, getPermissionBillPkId(view));
				redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
				fileInfoRedisCache.put("FileInfo:" + tempFileId, SerializationUtils.toJsonString(attach), 7200);
			}
		}
	}

	/**
	 * Returns the logAppId custom parameter on the two upload forms. Otherwise it takes the form
	 * config's app id, swaps "bos" for the app number looked up by entity, and keeps the text
	 * after the last dot, e.g. "a.b.c" gives "c"; with no dot the whole id is kept.
	 */
	@Deprecated
	public static String getPermissionAppId(IFormView view) {
		String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
		String appId;
		if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
			FormShowParameter formShowParameter = view.getFormShowParameter();
			appId = (String) formShowParameter.getCustomParam(LOG_APPID);
		} else {
			FormConfig formConfig = FormMetadataCache.getFormConfig(entityNum);
			appId = formConfig.getAppId();
			if ("bos".equals(appId)) {
				appId = MetadataDao.getAppNumberByEntityNumber(entityNum);
			}
			if (StringUtils.isNotBlank(appId)) {
				appId = appId.substring(appId.lastIndexOf(".") + 1);
			}

		}
		return appId;

	}

	/**
	 * On the two upload forms the entity number comes from the logEntityNum custom parameter and
	 * may be null if the opener did not set it.
	 */
	public static String getPermissionEntityNum(IFormView view) {
		String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
		if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
			FormShowParameter formShowParameter = view.getFormShowParameter();
			entityNum = (String) formShowParameter.getCustomParam(LOG_ENTITY_NUM);
		}

		return entityNum;
	}

	/**
	 * On the two upload forms the id comes from the billPkIdForPermission custom parameter.
	 */
	public static Object getPermissionBillPkId(IFormView view) {
		Object billPkId = view.getModel().getDataEntity().getPkValue();
		String entityNum = view.getModel().getDataEntity().getDataEntityType().getName();
		if (ATT_ENTRYGRID_UPLOADVIEW_FORMID.equals(entityNum) || ATT_FIELD_MOB.equals(entityNum)) {
			FormShowParameter formShowParameter = view.getFormShowParameter();
			billPkId = formShowParameter.getCustomParam("billPkIdForPermission");
		}
		// The state check always uses the current form's data entity: if that entity was not
		// loaded from the database, 0L is returned, even on an upload form.
		if (!view.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			billPkId = 0l;
		}
		return billPkId;
	}

	/**
	 * 附件权限查询
	 */
	public static void permissionQuery(String key, Map<String, Object> args, IFormView view,
			IClientViewProxy clientViewProxy) {
		String permissionType = (String) args.get("permissionType");
		String entityNum = getPermissionEntityNum(view);
		Object billPkId = getPermissionBillPkId(view);
		Map<String, Object> result = new HashMap<>();
		result.put(ATT_UID, args.get(ATT_UID));
		// permissionType must not be null. "preview" checks one permission item and replies with
		// previewPermission; any other value checks a second item and replies with
		// downloadPermission. The uid is echoed so the client can match the reply to its
		// attachment.
		if(permissionType.equals("preview")) {
			boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5VA7D2ONF",
					view,false);
			result.put("previewPermission", hasPermission);
			clientViewProxy.invokeControlMethod(key, "setAttachmentPermission", result);
		}
		else {
			boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, entityNum, billPkId, "2NJ5XVVCMBCL",
					view,false);
			result.put("downloadPermission", hasPermission);
			clientViewProxy.invokeControlMethod(key, "setAttachmentPermission", result);
		}
		
	}

	/**
	 * 附件获取预览配置，前端对xlsx等预览并以字节数控制
	 */
	public static Map<String, Object> getAttachmentSysParams() {
		// The map gets three keys: enableNoPermBtnHide, previewLimitSize and mobPreviewNewTab.
		Map<String, Object> result = new HashMap<>();
		// 无权限按钮隐藏配置与预览大小限制
		genEnableNoPermBtnHide(result);
		genPreviewLimitSize(result);
		// 手机端新tab预览配置
		genPreviewNewTabForMob(result);

		return result;

	}
	/**
	 * 判断用户当前语言是否为从右到左(Right-to-left)
	 */
	public static boolean isRTL() {
		// True only when the inte service reports exactly "rtl" for the request language; any
		// other or null direction gives false.
		String lang = RequestContext.get().getLang().toString();
		IInteService service = ServiceFactory.getService(IInteService.class);
		String direction = service.queryDirectionByLang(lang);
		return StringUtils.equals("rtl", direction);
	}

	/**
	 * 获取资源编辑中配置了从右到左显示方式的图片
	 * 
	 * @return imgConfig下为 图片url(以/开头) -> 显示方式
	 */
	public static Map<String, Map<String, String>> getRTLImgConfig() {
		Map<String, Map<String, String>> rtlConfig = new HashMap<>();
		Map<String, String> imgConfig = new HashMap<>();
		rtlConfig.put("imgConfig", imgConfig);
		try {
			// Loads only picture resources whose rtlimageshowtype is 1 or 2. Any exception is
			// logged and the map built so far is returned.
			DynamicObject[] rtlPictures = BusinessDataServiceHelper.load(
					"ide_pictureresediter", "furl0,rtlimageshowtype",
					new QFilter[] { new QFilter("rtlimageshowtype", "in", Arrays.asList("1", "2")) });
			for (DynamicObject rtlPicture : rtlPictures) {
				String furl0 = rtlPicture.getString("furl0");
				String showType = rtlPicture.getString("rtlimageshowtype");
				if (StringUtils.isBlank(furl0)) {
					continue;
				}
				// Keys always start with a slash, e.g. "img/a.png" becomes "/img/a.png"; a later
				// picture with the same url overwrites an earlier one.
				if (!furl0.startsWith("/")) {
					furl0 = "/" + furl0;
				}
				imgConfig.put(furl0, showType);
			}
		} catch (Exception e) {
			log.error(e);
		}

		return rtlConfig;
	}

	public static void genPreviewNewTabForMob(Map<String, Object> result) {
		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		// A missing MOB_PREVIEW_NEW_TAB parameter parses as false.
		boolean modnewTabParam = Boolean.parseBoolean(customParameterFromCache.get("MOB_PREVIEW_NEW_TAB"));
		result.put("mobPreviewNewTab", modnewTabParam);
	}

	@SuppressWarnings("deprecation")
	private static void genEnableNoPermBtnHide(Map<String, Object> result) {
		result.put("enableNoPermBtnHide", getEnableNoPermBtnHideParam());
	}

	@SuppressWarnings("deprecation")
	public static boolean getEnableNoPermBtnHideParam() {
		// Reads the enable_nopermbtnhide parameter for a fixed app id, view type 15, the root org
		// and account book 0. A missing value becomes the string "null" and so false.
		AppParam appParam = new AppParam();
		appParam.setAppId("83bfebc8000037ac");
		appParam.setViewType("15");
		appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		appParam.setActBookId(0L);
		Object isEnable = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "enable_nopermbtnhide");
		return Boolean.parseBoolean(String.valueOf(isEnable));
	}

	@SuppressWarnings("deprecation")
	public static boolean isShowMobUploadBtn(boolean isAllowMobUpload, IFormView view, String controlKey,
			IClientViewProxy clientViewProxy) {
		// When hiding is enabled, the button shows only if the user has the upload permission item
		// and mobile upload is allowed; otherwise isAllowMobUpload alone decides.
		if (getEnableNoPermBtnHideParam()) {
			boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(null, getPermissionEntityNum(view),
				getPermissionBillPkId(view), "2NJ5SR4NUEJ=", view,false,controlKey,clientViewProxy);
			return hasPermission ? isAllowMobUpload : false;
		} else {
			return isAllowMobUpload;
		}
	}

	private static void genPreviewLimitSize(Map<String, Object> result) {

		// isNumeric rejects signs and decimals, so negative, fractional, empty or zero settings
		// fall back to the default. Example: preview.size.limit=2000000000 is capped by the
		// default maximum 1048576000, and "abc" gives 52428800.
		String limitSize = System.getProperty("preview.size.limit", "52428800");
		if (!StringUtils.isNumeric(limitSize) || "0".equals(limitSize)) {
			limitSize = "52428800";
		}

		String limitMaxSize = System.getProperty("preview.size.limit.max", "1048576000");
		if (!StringUtils.isNumeric(limitMaxSize) || "0".equals(limitMaxSize)) {
			limitMaxSize = "1048576000";
		}
		Long previewLimitSize = Math.min(Long.parseLong(limitSize), Long.parseLong(limitMaxSize));
		result.put("previewLimitSize", previewLimitSize);

	}
	
	/**
	 * 自定义文件扩展类型获取
	 */
	public static HashMap<String, Object> getAttExtPreviewSysParams() {
		HashMap<String, Object> resultMap = new HashMap<>();
		List<String> customExtList = new ArrayList<>();
		String previewType = ParamUtil.getPreviewType();
		resultMap.put("previewType", previewType);
		// Only preview type "5" reads the custom extensions. Entries are split on commas without
		// trimming, so "pdf, ofd" yields "pdf" and " ofd". When no list is configured the
		// customExtList key is left out.
		if ("5".equals(previewType)) {
			Map<String, String> param = ParamUtil.getCustomParam();
			if (StringUtils.isNotBlank(param)) {
				Object customExt = param.get("customPreviewType");
				if (null != customExt && StringUtils.isNotEmpty(customExt.toString())) {
					customExtList.addAll(Arrays.asList(customExt.toString().trim().split(",")));
					resultMap.put("customExtList", customExtList);
				}
			}
		}
		return resultMap;

	}

	/**
	 * 自定义预览时，校验文件扩展名是否属于自定义预览的扩展类型；否则返回传入的checkResult
	 * 
	 * @param checkResult 非自定义预览时的返回值
	 * @param curName 文件扩展名
	 */
	public static boolean isCustomExtExist(boolean checkResult, String curName) {
		// Parameters are reloaded on every call. In custom mode with a configured list, the result
		// comes only from a case-insensitive whole-string match, e.g. list [pdf, DOCX] with
		// curName "docx" gives true.
		HashMap<String, Object> attExtPreviewSysParams = getAttExtPreviewSysParams();
		String previewType = String.valueOf(attExtPreviewSysParams.get("previewType"));
		List<String> customExt = (List<String>) attExtPreviewSysParams.get("customExtList");
		if (null != customExt && "5".equals(previewType)) {
			checkResult = isExtExist(curName, customExt);
		}
		return checkResult;
	}
	
	private static boolean isExtExist(String targetExt,List<String> customExtList) {
		for (String customExt : customExtList) {
			if (customExt.equalsIgnoreCase(targetExt)) {
				return true;
			}
		}
		return false;
		
	}

	/**
	 * 获取在新窗口中预览附件的表单参数
	 */
	public static FormShowParameter getFormParameterForNewTab(Object attachmentData, Object requestParams, int activedIndex,
			boolean hasPermission) {
		// Opens attachment_preview_newtab in a new window; the download custom parameter carries
		// hasPermission.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
		showParameter.setFormId("attachment_preview_newtab");
		showParameter.setCustomParam("attachmentData", attachmentData);
		showParameter.setCustomParam("requestParams", requestParams);
		showParameter.setCustomParam("activedIndex", activedIndex);
		showParameter.setCustomParam("download", hasPermission);
		return showParameter;
	}
	
	public static FormShowParameter getFormParameterForNewTab(Object attachmentData, int activedIndex,
			boolean hasPermission) {
		// Passes an empty map as requestParams.
		return getFormParameterForNewTab(attachmentData,new HashMap<>(),activedIndex,hasPermission);
		
	}

	public static Map<String, Object> ablePreViewParam(String type, Object size) {
		Map<String, Object> map = new HashMap<>();
		map.put("type", type);
		map.put("size", size);
		return map;
	}

	// 信任所有证书
	static class miTM implements TrustManager, X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

		}

		@Override
		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

		}
	}

	/**
	 * 根据url地址获取文件流；trustSSL为true或系统属性https.ignore.ssl为true时记录主机名不符的警告；证书与主机名始终按默认规则校验
	 * 
	 * @param strUrl
	 * @return 获取失败时返回null
	 */
	public static InputStream getInputStreamByUrl(String strUrl, boolean trustSSL) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			// The custom socket factory and the logging hostname verifier are set only for HTTPS
			// connections, when trustSSL or the system property is true; the verifier logs, then
			// returns the default verifier's answer.
			if ((trustSSL || "true".equals(System.getProperty("https.ignore.ssl", "false")))
					&& conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				httpsConn.setSSLSocketFactory(verifyingSocketFactory());
				httpsConn.setHostnameVerifier((urlHostName, session) -> {
					log.warn("Warning: URL Host: " + urlHostName + " vs. " + session.getPeerHost());
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
				});
			}
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20000);
			// Connect timeout is 20000 ms; the read timeout comes from readTimeLimit.
			conn.setReadTimeout(readTimeLimit());
			// The whole body is copied into memory before returning, so the returned stream does
			// not depend on the connection that the finally block closes.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			in = conn.getInputStream();
			IOUtils.copy(in, output);
			return new ByteArrayInputStream(output.toByteArray());
		} catch (Exception e) {
			// Any failure, including an HTTP error status raised by getInputStream, is logged and
			// ends in the null return below.
			log.error("getInputStreamByUrl 异常,exception is ", e);

		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (null != conn) {
					conn.disconnect();
				}
			} catch (Exception ex) {
			}
		}
		return null;
	}

	private static SSLSocketFactory verifyingSocketFactory() throws Exception {
		// Null key and trust managers make init use the default ones, so certificates are checked
		// as usual.
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, null, null);
		return sc.getSocketFactory();
	}

	private static void trustAllHttpsCertificates() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[1];
		TrustManager tm = new miTM();
		trustAllCerts[0] = tm;
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	private static int readTimeLimit() {
		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		String mobileUrlDownloadTimeLimit = customParameterFromCache.get("MOBILE_URL_DOWNLOAD_TIME_LIMIT");
		// Ints.tryParse returns null for non-numeric text, so a missing or invalid
		// MOBILE_URL_DOWNLOAD_TIME_LIMIT falls back to 3600000 ms; "90000" gives 90000.
		return Optional.ofNullable(mobileUrlDownloadTimeLimit).map(Ints::tryParse).orElse(60 * 60 * 1000);
	}
	
	@Deprecated
	public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId){
		return getAttachmentPanelAps(formId, false);
	}
	
	/**
	 * 获得表单的所有附件面板
	 */
	public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId, boolean forExport) {
		// forExport reads runtime metadata, otherwise design metadata; panels are returned in the
		// order of the form's items.
		String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		FormMetadata formMetadata = forExport ? (FormMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form) : (FormMetadata)MetadataDao.readMeta(entityId, MetaCategory.Form);
		List<AttachmentPanelAp> attachmentPanelAps = new ArrayList<>();
		List<ControlAp<?>> aps = formMetadata.getItems();
		aps.forEach(controlAp ->{
			if(controlAp instanceof AttachmentPanelAp) {
				attachmentPanelAps.add((AttachmentPanelAp)controlAp);
			}
		});
		return attachmentPanelAps;
	}

	/**
	 * 前端附件回传统一处理
	 * @param syncAttach 回传的附件列表
	 * @param control 当前附件控件
	 * @param isCancel 是否取消上传
	 */
	public static void callBack(IFormView view ,List<Map<String, Object>> syncAttach, Control control, boolean isCancel) {
		// 若是附件面板
		if (control instanceof AttachmentPanel) {
			// beforeUpload runs on both paths. On cancel, every attachment is marked canceled and
			// handed to uploadResult instead of upload.
			AttachmentPanel attachmentPanel = (AttachmentPanel) control;
			//调用事件
			attachmentPanel.beforeUpload(syncAttach);
			// 若是调用前被回调取消了
			if (isCancel) {
				//每个附件的状态改为取消上传
				for (Map<String, Object> attach : syncAttach) {
					attach.put(ATT_STATUS, ATT_CANCEL);
				}
				//再将附件回传
				attachmentPanel.uploadResult(syncAttach);
				//更新视图
				view.updateView(control.getKey());
				return;

			} else {
				attachmentPanel.upload(syncAttach);
				view.updateView(control.getKey());
			}
			return;
		}
		// 若是附件字段
		if (control instanceof AttachmentEdit) {
			AttachmentEdit attachmentEdit = (AttachmentEdit) control;
			//调用事件
			attachmentEdit.beforeUpload(syncAttach);
			// 若是调用前被回调取消了
			if (isCancel) {
				//每个附件的状态改为取消上传
				for (Map<String, Object> attach : syncAttach) {
					attach.put(ATT_STATUS, ATT_CANCEL);
				}
				//再将附件回传
				attachmentEdit.uploadResult(syncAttach);
				//更新视图
				view.updateView(control.getKey());
				return;

			} else {
				// 当前行
				String curRow = view.getPageCache().get(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_ROW);
				// 父行
				String prow = view.getPageCache().get(AttachmentConstant.REDIS_KEY_ATTACHMENT_EDIT_PARENT_ROW);

				int r = StringUtils.isBlank(curRow) ? -1 : Integer.parseInt(curRow);
				int pr = StringUtils.isBlank(prow) ? -1 : Integer.parseInt(prow);

				DynamicObjectCollection attachCollection = (DynamicObjectCollection) attachmentEdit.getProperty()
						.getValue(view.getModel().getDataEntity());
				// Each field row's fbasedataid base-data object is one attachment already bound to
				// the field.
				DynamicObjectCollection oldDymAttachs = attachCollection.stream()
						.map(attach -> attach.getDynamicObject("fbasedataid"))
						.collect(Collectors.toCollection(DynamicObjectCollection::new));
				List<Map<String, Object>> bindingAttach = dynamicAttachObjToMap(oldDymAttachs);
				// The field receives its full list, existing attachments first and then the new
				// ones, because postBack is given the whole list and not only the additions.
				bindingAttach.addAll(syncAttach);
				attachmentEdit.postBack(bindingAttach, r, pr);
				view.updateView(control.getKey());
				return;
			}
		}
		// Reached only for controls that are neither panel nor field.
		throw new KDException(new ErrorCode("ILLEGAL_METHOD_CALL",
				ResManager.loadKDString("仅附件字段与附件面板调用！", "AttachmentKit_0", BOS_SVC_METADATA)));

	}

	/**
	 * 判断是否要取消上传
	 */
	public static boolean isCancelUpload(Control control, List<Map<String, Object>> syncAttach, List<BeforeAttachmentUploadListener> beforeUploadListeners) {
		// Builds a fresh event from syncAttach and runs the listeners in order; the returned flag
		// is meant for callBack's isCancel.
		if (!(control instanceof AttachmentEdit) && !(control instanceof AttachmentPanel)) {
			throw new KDException(new ErrorCode("ILLEGAL_METHOD_CALL",
					ResManager.loadKDString("仅附件字段与附件面板调用！", "AttachmentKit_0", BOS_SVC_METADATA)));
		}
		// 遍历附件侦听器
		BeforeAttachmentUploadEvent evt = new BeforeAttachmentUploadEvent(control, syncAttach);
		for (BeforeAttachmentUploadListener l : beforeUploadListeners) {
			l.beforeAttachmentUpload(evt);
		}

		return evt.isCancel();
	}

	/**
	 * 转化DynamicObjectCollection成为List<Map<String,Object>>，实现前端传递的数据结构
	 */
	private static List<Map<String, Object>> dynamicAttachObjToMap(DynamicObjectCollection oldDymAttachs) {
		List<Map<String, Object>> oldAttachList = new ArrayList<>();
		for (DynamicObject oldAttach : oldDymAttachs) {
			Map<String, Object> attMap = new HashMap<>(16);
			// createtime must be present; the same millisecond value fills all four time keys.
			long createTime = oldAttach.getDate("createtime").getTime();
			attMap.put("createtime", createTime);
			attMap.put("createdate", createTime);
			attMap.put("uploadTime", createTime);
			attMap.put("lastModified", createTime);

			DynamicObject userInfo = oldAttach.getDynamicObject("creator");
			if (userInfo != null) {
				// 多语言处理
				ILocaleString name = userInfo.getLocaleString("name");
				// 转化成map
				String nameStr = SerializationUtils.toJsonString(name);
				HashMap<String, String> nameLocaleStringMap = SerializationUtils.fromJsonString(nameStr, HashMap.class);
				attMap.put("creator", nameLocaleStringMap);
			} else {
				// With no creator, an empty Locale object goes in place of the name map.
				attMap.put("creator", new Locale(""));
			}
			// The raw name is replaced by its locale value when present; a name that is not an
			// ILocaleString would fail the cast.
			attMap.put("name", oldAttach.get("name"));
			ILocaleString fileName = (ILocaleString) oldAttach.get("name");
			if (fileName != null) {
				attMap.put("name", fileName.getLocaleValue());
			}
			// A missing type becomes the string "null".
			String type = String.valueOf(oldAttach.get("type"));
			attMap.put("type", type);
			attMap.put("size", oldAttach.get("size"));
			attMap.put("uid", oldAttach.get("uid"));
			attMap.put("url", oldAttach.get("url"));
			attMap.put("dragseq",
					oldAttach.get("dragseq"));
			String status = oldAttach.getString("status");
			String statusParam = "";
			// B maps to success, A to uploading, C to error and D to canceled; any other code
			// gives an empty status.
			if (ATT_SUCCESS_STATUS.equals(status)) {
				statusParam = ATT_SUCCESS;
			} else if (ATT_UPLOADING_STATUS.equals(oldAttach.get("status"))) {
				statusParam = ATT_UPLOADING;
			} else if (ATT_ERROR_STATUS.equals(oldAttach.get("status"))) {
				statusParam = ATT_ERROR;
			} else if (ATT_CANCEL_STATUS.equals(oldAttach.get("status"))) {
				statusParam = ATT_CANCEL;
			}
			attMap.put("status", statusParam);
			oldAttachList.add(attMap);
		}
		return oldAttachList;
	}

}
