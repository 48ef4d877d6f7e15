/*
 * Builds storage paths for attachments and finalizes temporary uploads. Both path builders start
 * with tenant, account and current month from the request context, and they fill blank segments
 * with fixed defaults, rejecting only a blank file name. dealMockUrl resolves a cached id to the
 * real file path and marks the matching attachment record usable. It then computes the file's MD5
 * digest on a pooled thread, so the caller gets the path without waiting.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import kd.bos.attachment.manage.AttachStatus;
import kd.bos.attachment.manage.AttachmentManageUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

import org.apache.commons.codec.digest.DigestUtils;

public class AttachmentPersistenceUtil {
	/**
	 * Distributed cache from which dealMockUrl reads id-to-path entries; this class only reads it.
	 */
	private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
	private static Log log = LogFactory.getLog(AttachmentPersistenceUtil.class);
	private static final String BOS_SVC_METADATA = "bos-svc-metadata";
	private static final String PLUS = "+";
	private static final String DIV = "/";
	private static final String QUES = "?";
	private static final String PER = "%";
	private static final String WELL = "#";
	private static final String AND = "&";
	private static final String EQUAL = "=";

	/**
	 * 文件名中需替换为下划线的特殊符号
	 */
	private static final String[] SPECIAL_SYMBOLS = { PER, EQUAL, PLUS };

	/**
	 * Characters removed outright from the primary-key segment, since each has a separator or
	 * escape role in paths and URLs.
	 */
	private static final String[] SPECIAL_CHARACTERS = { PLUS, DIV, QUES, PER, WELL, AND, EQUAL };

	/**
	 * 获取附件路径
	 *
	 * @param appId
	 *            来源应用
	 * @param formId
	 *            来源标识
	 * @param key
	 *            附件面板
	 * @param pkId
	 *            单据主键
	 * @param filename
	 *            文件名称
	 * @return /租户/账套/月份/应用/表单/面板/主键/uuid/文件名
	 */
	public static String getAttachmentPath(String appId, String formId, String key, Object pkId, String filename) {
		String monthStr = getMonthStr();
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		// A dashless random UUID gives every upload its own directory, so two files with the same
		// name under one bill don't collide.
		String uuid = UUID.randomUUID().toString().replace("-", "");

		if (StringUtils.isBlank(appId)) {
			appId = "defaultAppid";
		}
		if (StringUtils.isBlank(formId)) {
			formId = "defaultFormId";
		}
		if (StringUtils.isBlank(key)) {
			key = "defaultKey";
		}
		if (StringUtils.isBlank(pkId)) {
			pkId = "defaultPkId";
		}
		      // Unlike the other segments, a blank file name has no default and aborts with a
		      // KDBizException.
		      if(StringUtils.isBlank(filename)){
        	 throw new KDBizException("fileName can not be empty");
        }
		// Example: pkId "12+3/4" and file "a%b=c.txt" end in "/1234/<uuid>/a_b_c.txt"; the key
		// loses its special characters, while the name's symbols become underscores.
		return String.format("/%s/%s/%s/%s/%s/%s/%s/%s", tenantId, accountId, monthStr, appId, formId, key, replaceSpeChar(String.valueOf(pkId)), uuid + "/" + replaceSpeSymbol(filename));
	}

	private static String replaceSpeChar(String str) {
		// Each listed character is removed everywhere it occurs, so "12+3/4" becomes "1234".
		for (int i = 0; i < SPECIAL_CHARACTERS.length; i++) {
			if (str.contains(SPECIAL_CHARACTERS[i])) {
				str = str.replace(SPECIAL_CHARACTERS[i], "");
			}
		}
		return str;
	}

	/**
	 * 替换特殊符号
	 * 
	 * @param str
	 * @return
	 */
	private static String replaceSpeSymbol(String str) {
		// Every %, = and + becomes an underscore, so "a+b.txt" becomes "a_b.txt" and the name
		// keeps its length.
		for (int i = 0; i < SPECIAL_SYMBOLS.length; i++) {
			if (str.contains(SPECIAL_SYMBOLS[i])) {
				str = str.replace(SPECIAL_SYMBOLS[i], "_");
			}
		}

		return str;
	}

	private static String getMonthStr() {
		Calendar cale = Calendar.getInstance();
		// The pattern gives six digits, the year and then a two-digit month (March gives "03"),
		// taken from the local clock.
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMM");
		return sf.format(cale.getTime());
	}

	/**
	 * 生成附件字段的文件路径
	 * 
	 * @param dto
	 * @return
	 */
	public static String generateAttachmentFieldPath(AttachmentFieldSaveDto dto) {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		String monthStr = getMonthStr();

		String appId = StringUtils.isBlank(dto.getAppId()) ? "defaultAppid" : dto.getAppId();
		String formId = StringUtils.isBlank(dto.getFormId()) ? "defaultFormId" : dto.getFormId();
		// The bill key may be a non-string object, so it is converted with toString.
		String billPk = StringUtils.isBlank(dto.getBillPk()) ? "defaultBillPk" : dto.getBillPk().toString();
		String attKey = StringUtils.isBlank(dto.getAttKey()) ? "defaultAttKey" : dto.getAttKey();
		Object attPk = StringUtils.isBlank(dto.getAttPk()) ? "defaultAttPk" : dto.getAttPk();

		if(StringUtils.isBlank(dto.getFileName())){
			throw new KDBizException("fileName can not be empty");
		}
		// Here the attachment pk segment, not a UUID, separates files, and the file name is used
		// as given.
		return String.format("/%s/%s/%s/%s/%s/%s/%s/%s/%s", tenantId, accountId, monthStr, appId, formId, billPk, attKey, attPk, dto.getFileName());
	}

	public static String dealMockUrl(FileService service, String id) {
		// A missing or empty cache entry means the temporary file can't be located, so a
		// KDException is thrown before any database work.
		String realPath = redisCache.get(id);
		if (StringUtils.isEmpty(realPath)) {
			throw new KDException(new ErrorCode("GET_TEMP_FILE_ERROR", ResManager.loadKDString("临时文件获取失败。", "AttachmentServiceHelper_0", BOS_SVC_METADATA)));
		}

		QFilter[] qFilters = generateFilter(realPath);
		// Only the enable field is loaded, which is all the status update needs.
		DynamicObject svcAttDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", "enable", qFilters);
		if (svcAttDyn == null) {
			throw new KDBizException(ResManager.loadKDString("附件数据保存失败", "AttachmentPanel_14", BOS_SVC_METADATA));
		}

		// 启用状态置为可用
		svcAttDyn.set("enable", AttachStatus.USABLE.getCode());
		// The record is saved as usable before the digest task starts, so this holds even if
		// hashing later fails or lags.
		SaveServiceHelper.update(svcAttDyn);

		// 启动线程去保存摘要
		SvcThreadPools.execute(() -> {
			// The task reloads the record with identify and size rather than reusing svcAttDyn,
			// which holds only the enable field.
			DynamicObject threadSvcAttDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_svc_attachment", "enable,number,identify,size", qFilters);
			String identify = threadSvcAttDyn.getString("identify");

			// 使用Digest计算摘要
			if (StringUtils.isEmpty(identify)) {
				try (InputStream inputStream = service.getInputStream(realPath)) {
					String md5 = DigestUtils.md5Hex(inputStream);
					threadSvcAttDyn.set("identify", md5);

					OperateOption option = OperateOption.create();
					option.setVariableValue("updateModifyDate", "false");
					SaveServiceHelper.update(threadSvcAttDyn, option);
				} catch (IOException e) {
					// A read failure is only logged and leaves identify empty, which lets a later
					// call try again.
					log.error("计算文件摘要失败：", e);
				}
			}
		}, SvcTaskType.ATTACHMENT_COMMON_TASK);
		// The path is returned at once, without waiting for the digest task.
		return realPath;
	}

	private static QFilter[] generateFilter(String realPath) {
		QFilter qFilter = new QFilter("number", "=", realPath);
		// A value that looks like a file path is matched against the path field; anything else is
		// matched against number.
		if (AttachmentManageUtils.isFilePath(realPath)) {
			qFilter = new QFilter("path", "=", realPath);
		}

		return new QFilter[] { qFilter };
	}
}
