/*
 * Keeps the print-template info table in step with saved or deleted print metadata. For each saved
 * PrintMetadata, save and saveRuntimeMeta check whether a row exists for the template id, then
 * update or insert it. They then write the template's number and localized names and evict the
 * cached row. Every table name is resolved through UpgradeHelper using the current upgradeStrategy
 * and appGroup, so the setters must be called before any save or delete. Each write runs in its
 * own new transaction, separate from the caller's.
 */
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.form.PrintFormAp;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.upgrade.StandUpgradeStrategy;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

public class PrintmetaDaoPlugin implements IMetadataDaoPlugIn {
	private static final Log logger = LogFactory.getLog(PrintmetaDaoPlugin.class);
	/**
	 * Format placeholders are the selected column, the table and the key column; the key value
	 * itself is bound as a parameter.
	 */
	private static final String EXISTED_SQL = "select top 1 %s from %s where %s = ? ";
	private static final String INSERT_SQL = "insert into %s (fid, fprinttplid, fbillformid, fcreatetime, fmodifytime,fmodifierid,fcreatorid, fenable) values (?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String UPDATE_SQL = "update %s set  fmodifytime = ?,fmodifierid= ?,fcreatetime = ?,fcreatorid = ? where fprinttplid = ?";
	private static final String DELETE_SQL = "delete from %s where fprinttplid = ?";
	private static final String TABLENAME = "t_bas_printtplinfo";
	private static final String FIELD_PRINT_TPL_ID = "fprinttplid";
	private static final String FIX_TIME = "2018-08-08 18:08:08";
	private static final String ERROR_STR_PLACEHOLDER = "Error:%s.";

	private static final String BOS_METADATA = "bos-metadata";
	/**
	 * Both fields feed UpgradeHelper when table names and entity types are resolved, so changing
	 * them redirects all later reads and writes.
	 */
	private UpgradeStrategy upgradeStrategy = new StandUpgradeStrategy();
	private String appGroup;
	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}
	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}
	/**
	 * Metadata of any other type is skipped; the existence check decides between insert and update
	 * per template id.
	 */
	public void save(AbstractMetadata[] metadatas) {
		PrintMetadata printMeta = null;
		for (AbstractMetadata metadata : metadatas) {
			if (metadata instanceof PrintMetadata) {
				PrintMetadata printMetadata = (PrintMetadata)metadata;
				printMeta = printMetadata;
				if (isExistedInfo(metadata)) {
					updatePrintInfo( printMetadata);
				} else {
					insertPrintInfo(printMetadata);
				}
				// Runs after the upsert so that the row it updates and looks up by fprinttplid
				// already exists.
				updateManageOldTplNameAndNumber(printMetadata.getId(), printMetadata.getName(), printMetadata.getKey());
			}
		}
		if (printMeta != null) {
			updateRelationOfPageAndScript(printMeta);
		}
	}
	
	/**
	 *  更新打印模板信息表的编码及多语言名称
	 */
	private void updateManageOldTplNameAndNumber(String printMetaId ,Map name ,String number){
		// Runs in its own transaction, and every exception is logged and swallowed, so a failure
		// here never aborts the surrounding save.
		try (TXHandle h = TX.requiresNew()) {
			try {
				String updateSql = "update %s set  fnumber = ? where fprinttplid = ?";
				SqlParameter[] params = new SqlParameter[2];
				params[0] = new SqlParameter("fnumber", Types.VARCHAR, number);
				params[1] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, printMetaId );
				String tableName = UpgradeHelper.getTableName(TABLENAME, upgradeStrategy, appGroup);
				updateSql = String.format(updateSql, tableName);
				DB.execute(DBRoute.basedata, updateSql, params);

				// 再更新l表和多语言 l表和多语言保存的是pk而非打印模板id
				String selectSql = "select fid from %s where fprinttplid = ?";
				selectSql = String.format(selectSql, tableName);
				SqlParameter[] selectParams = new SqlParameter[1];
				selectParams[0] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, printMetaId);
				// If several rows share the template id, the loop keeps the fid of the last row
				// read.
				Object pkValue = DB.query(DBRoute.basedata, selectSql, selectParams, rs -> {
					Object pk = null;
					while (rs.next()) {
						pk = rs.getString("fid");
					}
					return pk;
				});
				// No row means there are no localized names to write and no cache entry to evict.
				if (null != pkValue){
					UpdateLocalNameUtil.updateLocaleName(pkValue , Types.VARCHAR ,name ,tableName+"_l");
					// 保存后没有刷新缓存 手动刷新之
					DataEntityCacheManager cacheManager = new DataEntityCacheManager(tableName);
					cacheManager.removeByPrimaryKey(new Object[]{pkValue});
				}
			}catch (Exception e){
				logger.error(e);
			}
		}

	}
	/**
	 * Does the same per-template upsert and number/name update as save, without the
	 * script-relation step.
	 */
	public void saveRuntimeMeta(AbstractMetadata[] metadatas) {
		for (AbstractMetadata metadata : metadatas) {
			if (metadata instanceof PrintMetadata) {
				PrintMetadata printMetadata = (PrintMetadata)metadata;
				if (isExistedInfo(metadata)) {
					updatePrintInfo(printMetadata);
				} else {
					insertPrintInfo(printMetadata);
				}
				updateManageOldTplNameAndNumber(printMetadata.getId(), printMetadata.getName(), printMetadata.getKey());
			}
		}
	}
	
	/**
	 * Replaces the script-to-page relation rows for this template: all existing rows for the page
	 * id are deleted first, then one row is written per type-1 plugin.
	 */
	private void updateRelationOfPageAndScript(PrintMetadata printMeta) {
		PrintFormAp printFormAp = printMeta.getRootAp();
		// The relation page's own template is excluded from this bookkeeping.
		if (StringUtils.equals("bos_devp_pagerelscript", printFormAp.getKey())) {
			return;
		}
		Map<String, Plugin> ksIds = new HashMap<String, Plugin>();
		addKSRefId(ksIds ,printFormAp.getPlugins());
		String tableName = UpgradeHelper.getTableName("t_meta_scriptrelpage", upgradeStrategy, appGroup);
		String delSql = String.format("delete from %s where fpageid = '%s';", tableName,
				printMeta.getId());
		DB.execute(DBRoute.meta, delSql, null);
		// When no script plugins remain, the delete alone leaves the page with no relations.
		if (ksIds.size() == 0) {
			return;
		}
		
		// The relation entity is loaded from a bundled XML definition, then mapped through the
		// upgrade strategy; it is replaced only if the mapped type is a MainEntityType.
		MainEntityType mainEntityType = EntityMetadataCache
				.getDataEntityType(DeployScriptBinder.class.getResource("/SystemEntity/ScriptRelPageEntity.xml"));
		IDataEntityType dataEntityType = UpgradeHelper.getDataEntityType(mainEntityType, upgradeStrategy, appGroup);
		if (dataEntityType instanceof MainEntityType) {
			mainEntityType = (MainEntityType)dataEntityType;
		}
		DynamicObject[] newObject = new DynamicObject[ksIds.size()];
		int i = 0;
		for (Map.Entry<String, Plugin> entry : ksIds.entrySet()) {
			DynamicObject obj = new DynamicObject(mainEntityType);
			obj.set("id", DB.genGlobalLongId());
			obj.set("pageid", printMeta.getId());
			obj.set("scriptid", entry.getKey());
			// The enabled flag is stored as the string "1" or "0".
			obj.set("enable",entry.getValue().isEnabled() ? "1" : "0");
			newObject[i] = obj;
			i++;
		}
		
		BusinessDataWriter.save(mainEntityType, newObject);
	}
	
	/**
	 * Only plugins whose type is 1 are kept, keyed by fpk; a duplicate fpk keeps the plugin that
	 * comes last in the list.
	 */
	public void addKSRefId(Map<String, Plugin> ksIds, List<Plugin> list) {
		for (int i = 0; i < list.size(); i++) {
			Plugin plugin = list.get(i);
			if (1 == plugin.getType()) {
				ksIds.put(plugin.getFpk(), plugin);
			}
		}
	}

	public void delete(String id) {
		deletePrintInfo(id);
	}

	/**
	 * Selects at most one fid for the template id; the result is true exactly when the result set
	 * has a first row.
	 */
	private boolean isExistedInfo(AbstractMetadata meta) {
		String sql = String.format(EXISTED_SQL, "fid",
				UpgradeHelper.getTableName(TABLENAME, upgradeStrategy, appGroup), FIELD_PRINT_TPL_ID);
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, meta.getId());
		return DB.query(
				DBRoute.basedata, sql, params, new ResultSetHandler<Boolean>() {
					@Override
					public Boolean handle(ResultSet rs) throws Exception {
						return rs.next();
					}
				});
	}

	private void insertPrintInfo(PrintMetadata meta) {
		// The form number is looked up from the template's entity id and stored as fbillformid.
		String formNumber = MetadataDao.getNumberById(meta.getEntityId());
		String tableName = UpgradeHelper.getTableName(TABLENAME, upgradeStrategy, appGroup);
		String sql = String.format(INSERT_SQL, tableName);
		long id = DB.genLongId(tableName);
		SqlParameter[] params = new SqlParameter[8];
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date createdate = new Date();
		Date modifydate = new Date();
		String creator = RequestContext.get().getUserId();
		// When the ISV is empty or equals the vendor literal, both timestamps are set to the
		// FIX_TIME literal and the creator to "1"; otherwise the current time and current user are
		// used.
		if ((StringUtil.isEmpty(meta.getIsv())) || ("kingdee".equals(meta.getIsv()))) {
			try {
				createdate = dateformat.parse(FIX_TIME);
				modifydate = dateformat.parse(FIX_TIME);
			} catch (ParseException e) {
				throw new KDException(e.getCause(), BosErrorCode.bOS,
						ResManager.loadKDString("格式化失败。", "PrintmetaDaoPlugin_1", "bos-svc-metadata"));
			}
	
			creator = "1";
		}
		params[0] = new SqlParameter("fid", Types.BIGINT, id);
		params[1] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, meta.getId());
		params[2] = new SqlParameter("fbillformid", Types.VARCHAR, formNumber);
		// fmodifierid is always 0 on insert.
		params[3] = new SqlParameter("fcreatetime", Types.DATE, createdate);
		params[4] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
		params[5] = new SqlParameter("fmodifierid", Types.BIGINT, 0);
		params[6] = new SqlParameter("fcreatorid", Types.BIGINT, creator);
		params[7] = new SqlParameter("fenable", Types.VARCHAR, "1");
		try {
			try (TXHandle h = TX.requiresNew()) {
				DB.execute(DBRoute.basedata, sql, params);
			}
		} catch (Throwable e) {
			// KDException and OrmException pass through unchanged; any other error is wrapped as
			// an SQL-coded KDException whose message is "Error:<original message>."
			if ((e instanceof KDException)) {
				throw ((KDException)e);
			}
			if ((e instanceof OrmException)) {
				throw ((OrmException)e);
			}
			throw new KDException(e, BosErrorCode.sQL,
					String.format(ERROR_STR_PLACEHOLDER, e.getMessage()));
		}
	}

	/**
	 * Always sets modify time, modifier and creator by template id; create time is written only
	 * for the empty or vendor-ISV case.
	 */
	private void updatePrintInfo(PrintMetadata meta) {
		boolean updateCreateTime = false;
		String sql = String.format(UPDATE_SQL,
			UpgradeHelper.getTableName(TABLENAME, upgradeStrategy, appGroup));
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date createdate = new Date();
		Date modifydate = new Date();
		String creator = RequestContext.get().getUserId();
		String modifier = RequestContext.get().getUserId();
		// The current user id must parse as a long; otherwise NumberFormatException is thrown
		// before any SQL runs.
		Long creatorId = Long.parseLong(creator);
		Long modifierId = Long.parseLong(modifier);
		// The vendor case fixes both timestamps to the literal, with creator 1 and modifier 0, and
		// enables the create-time update.
		if ((StringUtil.isEmpty(meta.getIsv())) || ("kingdee".equals(meta.getIsv()))) {
			try {
				createdate = dateformat.parse(FIX_TIME);
				modifydate = dateformat.parse(FIX_TIME);
			} catch (ParseException e) {

				throw new KDException(e.getCause(), BosErrorCode.bOS,
						ResManager.loadKDString("格式化失败。", "PrintmetaDaoPlugin_1", "bos-svc-metadata"));
			}
			updateCreateTime = true;
			creatorId = 1L;
			modifierId = 0L;
		}

		SqlParameter[] params;
		   if(updateCreateTime){
				   params = new SqlParameter[5];
				   params[0] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
				   params[1] = new SqlParameter("fmodifierid", Types.BIGINT, modifierId);
				   params[2] = new SqlParameter("fcreatetime", Types.DATE, createdate);
				   params[3] = new SqlParameter("fcreatorid", Types.BIGINT, creatorId);
				   params[4] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, meta.getId());
		   }else{
			   params = new SqlParameter[4];	
			   // Removing the create-time assignment shrinks the statement to four placeholders:
			   // modify time, modifier, creator and template id, in that order.
			   sql = sql.replace("fcreatetime = ?,", "");
			   params[0] = new SqlParameter("fmodifytime", Types.DATE, modifydate);
			   params[1] = new SqlParameter("fmodifierid", Types.BIGINT, modifierId);
			   params[2] = new SqlParameter("fcreatorid", Types.BIGINT, creatorId);
			   params[3] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, meta.getId());
		   }
		
	

		try {
			try (TXHandle h = TX.requiresNew()) {
				DB.execute(DBRoute.basedata, sql, params);
			}
		} catch (Throwable e) {
			if ((e instanceof KDException)) {
				throw ((KDException)e);
			}
			if ((e instanceof OrmException)) {
				throw ((OrmException)e);
			}
			throw new KDException(e, BosErrorCode.sQL,
					String.format(ERROR_STR_PLACEHOLDER, e.getMessage()));
		}
	}

	/**
	 * Removes every info row for the template id in a new transaction, with the same exception
	 * handling as insert and update.
	 */
	private void deletePrintInfo(String id) {
		String sql = String.format(DELETE_SQL,
		UpgradeHelper.getTableName(TABLENAME, upgradeStrategy, appGroup));
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(FIELD_PRINT_TPL_ID, Types.VARCHAR, id);
		try {
			try (TXHandle h = TX.requiresNew()) {
				DB.execute(DBRoute.basedata, sql, params);
			}
		} catch (Throwable e) {
			if ((e instanceof KDException)) {
				throw ((KDException)e);
			}
			if ((e instanceof OrmException)) {
				throw ((OrmException)e);
			}
			throw new KDException(e, BosErrorCode.sQL,
					String.format(ERROR_STR_PLACEHOLDER, e.getMessage()));
		}
	}
}
