/*
 * Backs up and restores attachment data removed from bd_attachment (with its relation rows in bill
 * tables), bos_attachment, the bos_svc_attachment engine table and the file store. At delete time
 * a caller builds a prop or panel delete-info snapshot from the row and passes it, wrapped in a
 * FileDeleteItemExt, to recordDeleteAttachmentsInfo. That method stores the snapshot as JSON in a
 * bos_backup_data_record with status 0. Either recover overload loads these records, deserializes
 * them by their source tag and rebuilds only the rows whose ids are missing, then restores the
 * files. Every write runs in its own requires-new transaction, and the records are saved last with
 * their new status.
 */
package kd.bos.attachment.recover;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.recycle.RestoreParam;
import kd.bos.fileservice.recycle.RestoreResult;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRecoverParam;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentPropTableData;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 附件备份与恢复工具类
 */
public class AttachmentRecoveryUtils {

    private final static Log log = LogFactory.getLog(AttachmentRecoveryUtils.class);

    /**
     * Entity holding one backup record per deleted attachment; the string constants below are its
     * field names.
     */
    private final static String BOS_BACKUP_DATA_RECORD = "bos_backup_data_record";

    private final static String DATA_TAG = "data_tag";

    private final static String DATA = "data";

    private final static String SOURCE = "source";

    private final static String STATUS = "status";

    private final static String BILL_NUMBER = "billnumber";

    private final static String BILL_PK_ID = "billpkid";

    private final static String CREATE_DATE = "createdate";

    private final static String CREATOR = "creator_id";

    /**
     * 记录要备份的附件信息到附件备份与恢复记录表
     * 
     * @param fileDeleteItemExt
     *            待删除的文件信息
     */
    public static void recordDeleteAttachmentsInfo(FileDeleteItemExt fileDeleteItemExt) {
        // Nothing is recorded without a delete snapshot, so a delete with no attached info leaves
        // no backup record.
        if (fileDeleteItemExt == null || fileDeleteItemExt.getAttachmentDeleteInfo() == null) {
            return;
        }

        DynamicObject recordInfo = BusinessDataServiceHelper.newDynamicObject(BOS_BACKUP_DATA_RECORD);
        AttachmentDeleteInfo attachmentDeleteInfo = fileDeleteItemExt.getAttachmentDeleteInfo();
        // The full snapshot goes into data_tag as JSON, and recoverAttachmentPanel or
        // recoverAttachmentProp reads it back from there. Fields added to the snapshot types
        // therefore travel with it automatically.
        String backupData = SerializationUtils.toJsonString(attachmentDeleteInfo);
        recordInfo.set(DATA_TAG, backupData);
        // The data field keeps the file path of the delete item, apart from the path inside the
        // snapshot.
        recordInfo.set(DATA, fileDeleteItemExt.getPath());
        recordInfo.set(BILL_NUMBER, attachmentDeleteInfo.getEntityNumber());
        recordInfo.set(BILL_PK_ID, attachmentDeleteInfo.getBillPkId());
        // The source tag decides which deserializer recovery uses. A record tagged "other" is
        // never matched by recoverAttachmentsAndData, so it is never restored.
        String source = "other";
        if (attachmentDeleteInfo instanceof AttachmentPanelDeleteInfo) {
            source = "attachmentPanel";
        } else if (attachmentDeleteInfo instanceof AttachmentPropDeleteInfo) {
            source = "attachmentProp";
        }
        recordInfo.set(SOURCE, source);
        // 0-待备份
        recordInfo.set(STATUS, "0");
        // The creation time and creator are taken from the current request, not from the deleted
        // attachment.
        recordInfo.set(CREATE_DATE, new Date());
        recordInfo.set(CREATOR, RequestContext.get().getCurrUserId());

        // 执行保存
        try (TXHandle h = TX.requiresNew()) {
            // The save runs in a new transaction of its own, so the backup record does not depend
            // on the outcome of the caller's transaction.
            SaveServiceHelper.save(new DynamicObject[] {recordInfo});
        }
    }

    /**
     * 构造BD_Attachment表删除时依赖信息
     * 
     * @param info
     *            当前附件信息
     * @param tableDataList
     *            附件关联数据列表
     * @param removeSource
     *            附件删除的位置,一般是表头、单据体的概念
     * @param entityNum
     *            附件所属实体标识
     * @param targetId
     *            附件所在单据主键ID
     */
    public static AttachmentPropDeleteInfo buildAttachmentPropDeleteInfo(DynamicObject info,
        List<AttachmentPropTableData> tableDataList, AttachmentRemoveSource removeSource, String entityNum,
        Object targetId) {
        // Copies the bd_attachment row column by column. The field names here must match the ones
        // recoverAttachmentPropDeleteInfo writes back.
        AttachmentPropDeleteInfo deleteInfo = new AttachmentPropDeleteInfo();
        // The cast requires the primary key to be a Long; any other key type throws
        // ClassCastException.
        deleteInfo.setId((Long)info.getPkValue());
        deleteInfo.setName(info.getString("name"));
        deleteInfo.setNumber(info.getString("number"));
        deleteInfo.setSize(info.getLong("size"));
        deleteInfo.setUid(info.getString("uid"));
        deleteInfo.setPath(info.getString("url"));
        deleteInfo.setType(info.getString("type"));
        deleteInfo.setDescription(info.getString("description"));
        deleteInfo.setPageId(info.getString("pageid"));
        deleteInfo.setSort(info.getInt("sort"));
        deleteInfo.setSource(info.getInt("filesource"));
        deleteInfo.setDragSeq(info.getInt("dragseq"));
        deleteInfo.setPreviewUrl(info.getString("previewurl"));
        deleteInfo.setStatus(info.getString("status"));
        deleteInfo.setTableDataList(tableDataList);

        // 设置附件位置表字段id
        if (removeSource == AttachmentRemoveSource.HEAD) {
            // The bill field name becomes the middle column of the relation-table insert in
            // recoverRelationTableData. Any other removeSource leaves it blank, and recovery then
            // skips the whole entry. The bill id is stored with String.valueOf, so a null targetId
            // becomes the text "null".
            deleteInfo.setBillFieldName("FID");
        } else if (removeSource == AttachmentRemoveSource.ENTRY) {
            deleteInfo.setBillFieldName("FENTRYID");
        } else if (removeSource == AttachmentRemoveSource.SUB_ENTRY) {
            deleteInfo.setBillFieldName("FDETAILID");
        }

        // 设置实体表标识
        deleteInfo.setEntityNumber(entityNum);
        // 设置单据id
        deleteInfo.setBillPkId(String.valueOf(targetId));
        return deleteInfo;
    }

    /**
     * 恢复BD_Attachment表被删除的附件信息
     * 
     * @param deleteInfos
     *            已删除附件依赖信息集合
     * @param isNeedRecoverRelation
     *            是否恢复原有附件关联信息
     */
    private static void recoverAttachmentPropDeleteInfo(List<AttachmentPropDeleteInfo> deleteInfos,
        List<Long> attachmentPropIds, boolean isNeedRecoverRelation) {
        // An empty list returns before any query. The id filter uses attachmentPropIds, which the
        // caller collects from the same delete infos.
        if (CollectionUtils.isEmpty(deleteInfos)) {
            return;
        }
        // 重复判断，只恢复数据库中不存在的附件信息
        DynamicObjectCollection existData =
            QueryServiceHelper.query("bd_attachment", "id", new QFilter("id", "in", attachmentPropIds).toArray());
        // Starts as the ids that still exist in bd_attachment and grows as entries are accepted,
        // so repeated ids in one batch are also skipped.
        List<Long> existIds = new ArrayList<>(8);
        existData.forEach(existRow -> existIds.add(existRow.getLong("id")));

        List<DynamicObject> recoverData = new ArrayList<>(deleteInfos.size());
        for (AttachmentPropDeleteInfo deleteInfo : deleteInfos) {
            // Entries without a bill field name or entity number cannot address their relation
            // table, so they are skipped entirely.
            if (StringUtils.isBlank(deleteInfo.getBillFieldName())
                || StringUtils.isBlank(deleteInfo.getEntityNumber())) {
                continue;
            }

            // 恢复对应单据存在的附件关联数据
            if (isNeedRecoverRelation) {
                // Relation rows are inserted before the existence check, so they are reinserted
                // even for attachments whose bd_attachment row still exists.
                recoverRelationTableData(deleteInfo);
            }

            long id = deleteInfo.getId() == 0 ? ID.genLongId() : deleteInfo.getId();
            // 重复判断，只恢复数据库中不存在的附件信息
            if (existIds.contains(id)) {
                continue;
            }
            existIds.add(id);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            // 重新设置附件id
            dynamicObject.set("id", id);
            dynamicObject.set("number", deleteInfo.getNumber());
            dynamicObject.set("name", deleteInfo.getName());
            dynamicObject.set("size", deleteInfo.getSize());
            dynamicObject.set("uid", deleteInfo.getUid());
            dynamicObject.set("url", deleteInfo.getPath());
            dynamicObject.set("type", deleteInfo.getType());
            dynamicObject.set("description", deleteInfo.getDescription());
            dynamicObject.set("pageid", deleteInfo.getPageId());
            dynamicObject.set("sort", deleteInfo.getSort());
            dynamicObject.set("filesource", deleteInfo.getSource());
            dynamicObject.set("dragseq", deleteInfo.getDragSeq());
            dynamicObject.set("previewurl", deleteInfo.getPreviewUrl());
            dynamicObject.set("status", deleteInfo.getStatus());
            // The restored row is saved with tempfile set to 1, whatever the deleted row held.
            dynamicObject.set("tempfile", 1);
            // The creator and both timestamps come from the current user and the current time; the
            // original values are not kept in the snapshot.
            dynamicObject.set("creator_id", RequestContext.get().getCurrUserId());
            Date date = new Date();
            dynamicObject.set("createtime", date);
            dynamicObject.set("modifytime", date);
            recoverData.add(dynamicObject);
        }

        // All accepted rows are saved in one batch inside a new transaction, separate from the
        // relation inserts, which commit on their own.
        try (TXHandle h = TX.requiresNew()) {
            // 执行恢复
            SaveServiceHelper.save(recoverData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 恢复原单据的附件关联数据
     * 
     * @param deleteInfo
     *            已删除附件依赖信息
     */
    private static void recoverRelationTableData(AttachmentPropDeleteInfo deleteInfo) {
        // Without relation rows there is nothing to insert, and no entity metadata is loaded.
        if (deleteInfo == null || CollectionUtils.isEmpty(deleteInfo.getTableDataList())) {
            return;
        }

        String billFieldName = deleteInfo.getBillFieldName();

        // The entity metadata supplies the route key, so the inserts go to the database that holds
        // the owning entity's tables.
        MainEntityType type = EntityMetadataCache.getDataEntityType(deleteInfo.getEntityNumber());
        DBRoute dBRoute = new DBRoute(type.getDBRouteKey());

        List<Object[]> sqlParams = new ArrayList<>(16);
        for (AttachmentPropTableData tableData : deleteInfo.getTableDataList()) {
            SqlParameter[] params = new SqlParameter[3];
            // Parameter order must match the column order in the INSERT below: FPKID, then the
            // bill field, then FBASEDATAID.
            params[0] = new SqlParameter("FPKID", Types.BIGINT, tableData.getId());
            // A numeric bill id such as "1001" is bound as BIGINT 1001. A non-numeric one such as
            // "A-7" makes parseLong throw, and it is then bound as VARCHAR.
            try {
                long billPk = Long.parseLong(tableData.getBillPkId());
                params[1] = new SqlParameter(billFieldName, Types.BIGINT, billPk);
            } catch (Exception e) {
                params[1] = new SqlParameter(billFieldName, Types.VARCHAR, tableData.getBillPkId());
            }
            params[2] = new SqlParameter("FBASEDATAID", Types.BIGINT, tableData.getAttachmentId());
            sqlParams.add(params);
        }

        // Here the list is empty only if the snapshot list was empty, and that case already
        // returned above.
        if (CollectionUtils.isNotEmpty(sqlParams)) {
            try (TXHandle h = TX.requiresNew()) {
                // The table and bill-field names come from the stored snapshot and are spliced
                // into the SQL text; only the three values are bound as parameters.
                String sql = "INSERT INTO " + deleteInfo.getTableName() + " (FPKID," + billFieldName
                    + ",FBASEDATAID) VALUES (?,?,?)";
                // One batch executes a single-row insert for every relation entry, all in the
                // transaction opened above.
                DB.executeBatch(dBRoute, sql, sqlParams);
            }
        }
    }

    /**
     * 构造BOS_ATTACHMENT表删除时依赖信息
     * 
     * @param info
     *            当前附件信息
     */
    public static AttachmentPanelDeleteInfo buildAttachmentPanelDeleteInfo(DynamicObject info) {
        // Maps bos_attachment columns onto the shared delete-info fields: fnumber goes to uid,
        // ffileid to path and fextname to type. recoverAttachmentPanelDeleteInfo reverses the same
        // mapping, so the two must change together.
        AttachmentPanelDeleteInfo deleteInfo = new AttachmentPanelDeleteInfo();
        deleteInfo.setId(info.getLong("id"));
        deleteInfo.setName(info.getString("fattachmentname"));
        deleteInfo.setSize(info.getLong("fattachmentsize"));
        deleteInfo.setUid(info.getString("fnumber"));
        deleteInfo.setPath(info.getString("ffileid"));
        deleteInfo.setType(info.getString("fextname"));
        deleteInfo.setDescription(info.getString("fdescription"));
        deleteInfo.setPageId(info.getString("ftemppageid"));
        deleteInfo.setSort(info.getInt("sort"));
        deleteInfo.setSource(info.getInt("filesource"));
        deleteInfo.setDragSeq(info.getInt("dragseq"));
        // 占用单据主键id
        deleteInfo.setBillPkId(info.getString("finterid"));
        // 占用单据实体标识
        deleteInfo.setEntityNumber(info.getString("fbilltype"));
        deleteInfo.setBillStatus(info.getString("fbillstatus"));
        deleteInfo.setLocalId(info.getString("localid"));
        deleteInfo.setKey(info.getString("fattachmentpanel"));
        return deleteInfo;
    }

    /**
     * 恢复BOS_ATTACHMENT表被删除的附件信息
     * 
     * @param deleteInfos
     *            已删除附件依赖信息集合
     */
    private static void recoverAttachmentPanelDeleteInfo(List<AttachmentPanelDeleteInfo> deleteInfos,
        List<Long> attachmentPanelIds) {
        // An empty list returns before any query against bos_attachment.
        if (CollectionUtils.isEmpty(deleteInfos)) {
            return;
        }

        // 重复判断，只恢复数据库中不存在的附件信息
        DynamicObjectCollection existData = QueryServiceHelper.query("bos_attachment", "id",
            new QFilter("id", "in", attachmentPanelIds).toArray());
        // Filled from the existence query only; this method does not add the ids it accepts.
        List<Long> existIds = new ArrayList<>();
        existData.forEach(existRow -> existIds.add(existRow.getLong("id")));

        List<DynamicObject> recoverData = new ArrayList<>(deleteInfos.size());
        for (AttachmentPanelDeleteInfo deleteInfo : deleteInfos) {
            // A panel row cannot be restored without both the bill id and the bill entity number,
            // so such entries are dropped.
            if (StringUtils.isBlank(deleteInfo.getBillPkId()) || StringUtils.isBlank(deleteInfo.getEntityNumber())) {
                continue;
            }
            // A stored id of 0 gets a freshly generated id. That id is used both for the existence
            // check and as the key of the saved row.
            long id = deleteInfo.getId() == 0 ? ID.genLongId() : deleteInfo.getId();
            // 重复判断，只恢复数据库中不存在的附件信息
            if (existIds.contains(id)) {
                continue;
            }

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynamicObject.set("id", id);
            dynamicObject.set("fattachmentname", deleteInfo.getName());
            dynamicObject.set("fattachmentsize", deleteInfo.getSize());
            dynamicObject.set("fnumber", deleteInfo.getUid());
            dynamicObject.set("ffileid", deleteInfo.getPath());
            dynamicObject.set("fextname", deleteInfo.getType());
            dynamicObject.set("fdescription", deleteInfo.getDescription());
            dynamicObject.set("ftemppageid", deleteInfo.getPageId());
            dynamicObject.set("sort", deleteInfo.getSort());
            dynamicObject.set("filesource", deleteInfo.getSource());
            dynamicObject.set("dragseq", deleteInfo.getDragSeq());
            // 占用单据主键id
            dynamicObject.set("finterid", deleteInfo.getBillPkId());
            // 占用单据实体标识
            dynamicObject.set("fbilltype", deleteInfo.getEntityNumber());
            dynamicObject.set("fbillstatus", deleteInfo.getBillStatus());
            dynamicObject.set("localid", deleteInfo.getLocalId());
            dynamicObject.set("fattachmentpanel", deleteInfo.getKey());
            // The creator, the modifier and both times are reset to the current user and the
            // current time.
            long currUserId = RequestContext.get().getCurrUserId();
            dynamicObject.set("fcreatemen", currUserId);
            dynamicObject.set("fmodifymen", currUserId);
            Date date = new Date();
            dynamicObject.set("fcreatetime", date);
            dynamicObject.set("fmodifytime", date);
            recoverData.add(dynamicObject);
        }

        // Rows are saved in one batch in a new transaction, so a failure here does not roll back
        // the bd_attachment restore that follows.
        try (TXHandle h = TX.requiresNew()) {
            // 执行恢复
            SaveServiceHelper.save(recoverData.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 恢复AttachManage删除的附件信息
     * 
     * @param attachInfos
     *            已删除附件转化
     */
    private static void recoverAttachmentManageDeleteInfo(List<AttachInfo> attachInfos) {
        // The caller passes its own list, and this method prunes it in place.
        if (CollectionUtils.isEmpty(attachInfos)) {
            return;
        }

        // 重复判断，只恢复数据库中不存在的附件信息
        List<Long> ids = new ArrayList<>(attachInfos.size());
        attachInfos.forEach(attachInfo -> ids.add(attachInfo.getId()));
        // The limit equals the list size, which is enough because the filter matches only those
        // ids.
        List<Object> existIds = QueryServiceHelper.queryPrimaryKeys("bos_svc_attachment",
            new QFilter("id", "in", ids).toArray(), "", attachInfos.size());
        Set<Object> existIdSet = new HashSet<>(existIds);
        // 若ID已经存在则无需恢复
        attachInfos.removeIf(attachInfo -> !existIdSet.add(attachInfo.getId()));
        if (CollectionUtils.isEmpty(attachInfos)) {
            return;
        }

        // The surviving entries are handed to AttachManageService in one call.
        AttachManageService attachManageService = new AttachManageService();
        attachManageService.saveAttach(attachInfos);
    }

    /**
     * 对所有的附件从备份中恢复
     * 
     * @param isOnlyFile
     *            是否只恢复文件还是恢复全部信息
     * @param recoverIds
     *            要恢复的附件记录集合
     */
    public static void recover(Set<Long> recoverIds, boolean isOnlyFile) {
        // 查询要保存或恢复的附件信息
        if (CollectionUtils.isEmpty(recoverIds)) {
            // An empty or null id set does nothing, and no metadata is loaded.
            return;
        }
        // The given backup records are loaded by primary key regardless of their status, then
        // passed on with no recover parameter. Every record therefore counts as in range, and
        // relation rows are restored.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(BOS_BACKUP_DATA_RECORD);
        DynamicObject[] recoverData = BusinessDataServiceHelper.load(recoverIds.toArray(), dataEntityType);
        // 从备份中恢复单据删除的附件
        recoverAttachmentsAndData(isOnlyFile, recoverData, null);
    }

    /**
     * 从备份中恢复附件信息
     * 
     * @param recoverParam
     *            本次要恢复的数据条件
     */
    public static void recover(AttachmentRecoverParam recoverParam) {
        // Recovery needs an entity number, at least one bill id and at least one prop or panel id;
        // otherwise it returns with no query.
        if (recoverParam == null || StringUtils.isBlank(recoverParam.getEntityNumber())
            || CollectionUtils.isEmpty(recoverParam.getBillPkIds()) || (CollectionUtils
            .isEmpty(recoverParam.getAttachmentPropIds()) && CollectionUtils.isEmpty(recoverParam.getAttachmentPanelIds()))) {
            return;
        }
        QFilter qFilter = new QFilter(BILL_NUMBER, "=", recoverParam.getEntityNumber());
        // Bill and entry ids are merged because the billpkid field may hold either kind of target
        // id.
        List<Object> ids = new ArrayList<>(recoverParam.getBillPkIds());
        if (CollectionUtils.isNotEmpty(recoverParam.getEntryPkIds())) {
            ids.addAll(recoverParam.getEntryPkIds());
        }
        QFilter billIdsQFilter = new QFilter(BILL_PK_ID, "in", ids);
        // Only records still in status "0" are loaded, so records already marked 1 or 2 are not
        // picked up again by this overload.
        QFilter statusQFilter = new QFilter(STATUS, "=", "0");
        DynamicObject[] recoverData = BusinessDataServiceHelper.load(BOS_BACKUP_DATA_RECORD,
            "id," + DATA + ',' + DATA_TAG + ',' + SOURCE + ',' + BILL_NUMBER + ',' + BILL_PK_ID + ',' + STATUS + ','
                + CREATE_DATE + ",creator",
            new QFilter[] {qFilter, billIdsQFilter, statusQFilter});
        // No matching records means nothing to restore and nothing to save.
        if (recoverData == null || recoverData.length == 0) {
            return;
        }
        // This path always restores table rows as well as files. Because the parameter is
        // non-null, records are filtered by the requested ids and relation rows are not rebuilt.
        recoverAttachmentsAndData(false, recoverData, recoverParam);
    }

    /**
     * 本次删除的附件信息从备份中恢复
     * 
     * @param isOnlyFile
     *            是否只恢复文件还是恢复全部信息
     * @param recoverData
     *            要恢复的附件记录集合
     * @param recoverParam
     *            本次要恢复的数据条件
     */
    private static void recoverAttachmentsAndData(boolean isOnlyFile, DynamicObject[] recoverData,
        AttachmentRecoverParam recoverParam) {
        // 附件属性信息恢复依赖信息
        List<AttachmentPropDeleteInfo> attachmentPropDeleteInfos = new ArrayList<>();
        // 附件面板信息恢复依赖信息
        List<AttachmentPanelDeleteInfo> attachmentPanelDeleteInfos = new ArrayList<>();
        // 统一附件引擎恢复依赖信息
        List<AttachInfo> attachInfos = new ArrayList<>();
        // 文件恢复依赖信息
        List<RestoreParam> restoreParams = new ArrayList<>();
        // 恢复属性的主键，用于过滤需要恢复的数据
        List<Long> attachmentPropIds = new ArrayList<>();
        // 恢复面板的主键，用于过滤需要恢复的数据
        List<Long> attachmentPanelIds = new ArrayList<>();
        // Each record is sorted by its source tag into the table-specific list, the engine list
        // and the file list. Records with any other tag are left untouched.
        for (DynamicObject recoverDatum : recoverData) {
            String source = recoverDatum.getString(SOURCE);
            if (StringUtils.equals("attachmentPanel", source)) {
                // A null result means blank or unreadable JSON; the record is skipped and keeps
                // its current status.
                AttachmentPanelDeleteInfo deleteInfo = recoverAttachmentPanel(recoverDatum);
                if (deleteInfo == null) {
                    continue;
                }
                // 判断是否在本次删除动作恢复的指定范围内
                boolean isNeedRecover = recoverParam == null || (recoverParam.getAttachmentPanelIds() != null
                    && recoverParam.getAttachmentPanelIds().contains(deleteInfo.getId()));
                // With no parameter, every record qualifies. Otherwise the snapshot id must be in
                // the requested panel ids; if that list is null, nothing from the panel source is
                // restored.
                if (!isNeedRecover) {
                    continue;
                }
                // 恢复附件面板恢复依赖信息
                attachmentPanelDeleteInfos.add(deleteInfo);
                // These ids feed the single existence query in recoverAttachmentPanelDeleteInfo.
                attachmentPanelIds.add(deleteInfo.getId());
                // 恢复统一附件引擎恢复依赖信息
                AttachInfo attachManageInfo = deleteInfo.getAttachManageInfo();
                // Every accepted record also contributes an engine entry, even when only files are
                // being restored.
                attachInfos.add(attachManageInfo);
                // 恢复文件恢复依赖信息
                if (StringUtils.isNotBlank(attachManageInfo.getPath()) && StringUtils.isNotBlank(deleteInfo.getBackupPath())) {
                    // A file is restored only when both the engine path and the backup path are
                    // non-blank.
                    restoreParams.add(new RestoreParam(deleteInfo.getName(), attachManageInfo.getPath(), deleteInfo.getBackupPath()));
                }
                // 更新记录状态0-待备份，1-已备份，2已恢复
                recoverDatum.set(STATUS, isOnlyFile ? "1" : "2");
            } else if (StringUtils.equals("attachmentProp", source)) {
                AttachmentPropDeleteInfo deleteInfo = recoverAttachmentProp(recoverDatum);
                if (deleteInfo == null) {
                    continue;
                }
                // 判断是否在本次删除动作恢复的指定范围内
                boolean isNeedRecover = recoverParam == null || (recoverParam.getAttachmentPropIds() != null
                    && recoverParam.getAttachmentPropIds().contains(deleteInfo.getId()));
                // Same rule as the panel branch, but checked against the requested prop ids.
                if (!isNeedRecover) {
                    continue;
                }
                // 恢复附件属性恢复依赖信息
                attachmentPropDeleteInfos.add(deleteInfo);
                attachmentPropIds.add(deleteInfo.getId());
                // 恢复统一附件引擎恢复依赖信息
                AttachInfo attachManageInfo = deleteInfo.getAttachManageInfo();
                attachInfos.add(attachManageInfo);
                // 恢复文件恢复依赖信息
                if (StringUtils.isNotBlank(attachManageInfo.getPath()) && StringUtils.isNotBlank(deleteInfo.getBackupPath())) {
                    restoreParams.add(new RestoreParam(deleteInfo.getName(), attachManageInfo.getPath(), deleteInfo.getBackupPath()));
                }
                // 更新记录状态0-待备份，1-已备份，2已恢复
                recoverDatum.set(STATUS, isOnlyFile ? "1" : "2");
            }
        }

        // Only-file mode skips the bos_attachment and bd_attachment restores, but the engine rows
        // and files below are still restored.
        if (!isOnlyFile) {
            // BOS_ATTACHMENT表删除数据恢复
            recoverAttachmentPanelDeleteInfo(attachmentPanelDeleteInfos, attachmentPanelIds);
            // BD_ATTACHMENT表删除数据恢复
            recoverAttachmentPropDeleteInfo(attachmentPropDeleteInfos, attachmentPropIds, recoverParam == null);
        }

        // 恢复统一引擎表删除数据
        recoverAttachmentManageDeleteInfo(attachInfos);
        // 执行文件恢复
        List<RestoreResult> restoreResults = FileServiceFactory.getAttachmentFileService().restoreFiles(restoreParams);
        // 对异常恢复打印日志
        for (RestoreResult restoreResult : restoreResults) {
            // A failed file restore is only logged. The record keeps the status already set in the
            // loop and is saved as restored.
            if (!restoreResult.getResult()) {
                log.info("restore file error:" + restoreResult.getMsg() + ",path:" + restoreResult.getPath() + ",uploadedPath:"
                    + restoreResult.getUploadedPath());
            }
        }
        // All loaded records are saved, including skipped ones whose status was not changed, in a
        // transaction separate from the data restores.
        try (TXHandle h = TX.requiresNew()) {
            // 更新记录状态
            SaveServiceHelper.save(recoverData);
        }
    }

    /**
     * 反序列化AttachmentPanelDeleteInfo实例
     * 
     * @param recoverInfo
     *            备份记录
     * @return AttachmentPanelDeleteInfo
     */
    private static AttachmentPanelDeleteInfo recoverAttachmentPanel(DynamicObject recoverInfo) {
        // Panel snapshots are read from data_tag, the same field recordDeleteAttachmentsInfo wrote
        // them to.
        String data = recoverInfo.getString(DATA_TAG);
        if (StringUtils.isBlank(data)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(data, AttachmentPanelDeleteInfo.class);
        } catch (Exception e) {
            // A parse failure is logged at debug level with the raw text and turned into null, so
            // one bad record does not stop the batch.
            log.debug("fromJsonString error:" + data);
            return null;
        }
    }

    /**
     * 反序列化AttachmentPropDeleteInfo实例
     * 
     * @param recoverInfo
     *            备份记录
     * @return AttachmentPropDeleteInfo
     */
    private static AttachmentPropDeleteInfo recoverAttachmentProp(DynamicObject recoverInfo) {
        // Mirrors recoverAttachmentPanel, but deserializes into the prop snapshot type.
        String data = recoverInfo.getString(DATA_TAG);
        if (StringUtils.isBlank(data)) {
            return null;
        }
        try {
            return SerializationUtils.fromJsonString(data, AttachmentPropDeleteInfo.class);
        } catch (Exception e) {
            log.debug("fromJsonString error:" + data);
            return null;
        }
    }

}
