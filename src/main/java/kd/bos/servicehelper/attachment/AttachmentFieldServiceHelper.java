/*
 * Store of the attachment field: one bd_attachment row per file (found again by its uid); the
 * bill refers to it through relation rows (FPKID, FID | FENTRYID | FDETAILID, FBASEDATAID) in the
 * field's table. A posted temporary file is written to the attachment file service and registered
 * with AttachManageService, and the row keeps its download url. Removing a row records a backup
 * (snapshot with the relation rows, file-row info, file backup) first, as the panel store does.
 */
package kd.bos.servicehelper.attachment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.attachment.recover.AttachmentPropDeleteInfo;
import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentPersistenceUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";
    private static final String FIELDS = "id,number,name,size,uid,url,previewurl,type,creator,createtime,modifytime,"
            + "description,status,pageid,tempfile,filesource,dragseq,sort";

    /**
     * Saves the posted attachments: a known uid keeps its row (taking the posted dragseq), a new
     * one gets a row and, for a temporary file, the stored file. Returns the rows in input order.
     */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachs) {
        List<DynamicObject> rows = new ArrayList<>();
        if (attachs == null) {
            return rows;
        }
        for (int i = 0; i < attachs.size(); i++) {
            Map<String, Object> att = attachs.get(i);
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                    new QFilter("uid", "=", String.valueOf(att.get("uid"))).toArray());
            if (row == null) {
                row = newRow(formId, pageId, att, i);
            } else if (att.get("dragseq") != null) {
                row.set("dragseq", Integer.parseInt(att.get("dragseq").toString()));
            }
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    /** Deletes the attachment with the map's uid; its relation rows in tableName (if any) go into the backup. */
    public static void removeAttachments(String formId, String tableName, Map<String, Object> attach) {
        if (attach == null || attach.get("uid") == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                new QFilter("uid", "=", attach.get("uid").toString()).toArray());
        if (row == null) {
            return;
        }
        List<AttachmentPropTableData> relations = relationRows(tableName, "FID", row.getLong("id"), null);
        Object billPk = attach.get("billPkId");
        if (StringUtils.isBlank(billPk) && !relations.isEmpty()) {
            billPk = relations.get(0).getBillPkId();
        }
        remove(row, relations, tableName, AttachmentRemoveSource.HEAD, formId, billPk, false);
    }

    /**
     * Deletes the attachments attIds and their relation rows for the given entry (or sub-entry,
     * or header) pks. With onlyRecord the stored files stay and the deletion is only recorded.
     */
    public static void batchRemoveAtt(String formId, String tableName, Object[] attIds, Object[] entryPkIds,
                                      AttachmentRemoveSource source, boolean onlyRecord) {
        if (attIds == null) {
            return;
        }
        String column = source == AttachmentRemoveSource.ENTRY ? "FENTRYID"
                : source == AttachmentRemoveSource.SUB_ENTRY ? "FDETAILID" : "FID";
        Object target = entryPkIds == null || entryPkIds.length == 0 ? null : entryPkIds[0];
        for (Object attId : attIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", attId).toArray());
            if (row == null) {
                continue;
            }
            List<AttachmentPropTableData> relations = relationRows(tableName, column, row.getLong("id"), entryPkIds);
            remove(row, relations, tableName, source, formId, target, onlyRecord);
            List<Object[]> params = new ArrayList<>();
            for (AttachmentPropTableData relation : relations) {
                params.add(new Object[]{new SqlParameter("FPKID", Types.BIGINT, relation.getId())});
            }
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.base, "DELETE FROM " + tableName + " WHERE FPKID = ?", params);
            }
        }
    }

    public static void saveMark(String uid, LocaleString description) {
        saveMark(uid, description, null);
    }

    public static void saveMark(String uid, LocaleString description, String attPkId) {
        update(uid, attPkId, row -> row.set("description", description));
    }

    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }

    /** Sets the name in the current language; the other languages keep theirs. */
    public static void rename(String uid, String name, String attPkId) {
        update(uid, attPkId, row -> {
            ILocaleString localeName = row.getLocaleString("name");
            localeName.setLocaleValue(name);
            row.set("name", localeName);
        });
    }

    public static void saveDragSeq(Integer dragSeq, String attPkId) {
        if (dragSeq != null && StringUtils.isNotBlank(attPkId)) {
            update(null, attPkId, row -> row.set("dragseq", dragSeq));
        }
    }

    /** Whether files of this extension can be previewed. */
    public static boolean ablePreView(String type) {
        return AttachmentServiceHelper.ablePreView(Collections.singletonMap("type", type));
    }

    private static DynamicObject newRow(String formId, String pageId, Map<String, Object> att, int index) {
        long id = ID.genLongId();
        String name = String.valueOf(att.get("name"));
        long size = att.get("size") == null ? 0L : Long.parseLong(att.get("size").toString());
        String url = String.valueOf(att.get("url"));
        String path = AttachmentServiceHelper.storeFile(url, () -> {
            AttachmentFieldSaveDto dto = new AttachmentFieldSaveDto();
            dto.setAppId(att.get("appid") == null ? null : att.get("appid").toString());
            dto.setFormId(formId);
            dto.setBillPk(att.get("billPkId"));
            dto.setAttKey(att.get("attKey") == null ? null : att.get("attKey").toString());
            dto.setAttPk(id);
            dto.setFileName(name);
            return AttachmentPersistenceUtil.generateAttachmentFieldPath(dto);
        }, name, size, FileSource.ATTACHMENT_FIELD);
        if (url.contains(AttachmentServiceHelper.TEMP_URL)) {
            url = UrlService.getAttachmentDownloadUrl(URLEncoder.encode(path, StandardCharsets.UTF_8));
        }
        String ext = AttachmentServiceHelper.extension(att.get("type"), name);
        Date now = new Date();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", id);
        row.set("number", String.valueOf(att.get("uid")));
        row.set("name", name);
        row.set("size", size);
        row.set("uid", String.valueOf(att.get("uid")));
        row.set("url", url);
        row.set("previewurl", ablePreView(ext) ? url.replace("download.do", "preview.do") : null);
        row.set("type", ext);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", AttachmentServiceHelper.createTime(att, now));
        row.set("modifytime", now);
        row.set("description", att.get("description") == null ? null : att.get("description").toString());
        row.set("status", "B");
        row.set("pageid", pageId);
        row.set("tempfile", 1);
        row.set("filesource", att.get("filesource") == null ? 1 : Integer.parseInt(att.get("filesource").toString()));
        row.set("dragseq", att.get("dragseq") == null ? index : Integer.parseInt(att.get("dragseq").toString()));
        row.set("sort", index);
        return row;
    }

    private static void remove(DynamicObject row, List<AttachmentPropTableData> relations, String tableName,
                               AttachmentRemoveSource source, String formId, Object target, boolean onlyRecord) {
        AttachmentPropDeleteInfo info = AttachmentRecoveryUtils.buildAttachmentPropDeleteInfo(row, relations, source,
                formId, target);
        info.setTableName(tableName);
        AttachmentServiceHelper.deleteStoredFile(AttachmentServiceHelper.storedPath(row.getString("url")), info, onlyRecord);
        DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", row.getPkValue()).toArray());
    }

    /** Relation rows of the attachment in tableName (owned by ownerIds when given); none without a table name. */
    private static List<AttachmentPropTableData> relationRows(String tableName, String column, long attId, Object[] ownerIds) {
        List<AttachmentPropTableData> rows = new ArrayList<>();
        if (StringUtils.isBlank(tableName)) {
            return rows;
        }
        StringBuilder sql = new StringBuilder("SELECT FPKID, " + column + " FROM " + tableName + " WHERE FBASEDATAID = ?");
        List<Object> params = new ArrayList<>();
        params.add(attId);
        if (ownerIds != null && ownerIds.length > 0) {
            sql.append(" AND ").append(column).append(" IN (");
            for (int i = 0; i < ownerIds.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(ownerIds[i]);
            }
            sql.append(')');
        }
        return DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                AttachmentPropTableData data = new AttachmentPropTableData();
                data.setId(rs.getLong(1));
                data.setBillPkId(rs.getString(2));
                data.setAttachmentId(attId);
                rows.add(data);
            }
            return rows;
        });
    }

    /** Applies the change to the rows with the id attPkId or, when that is blank, with the uid, and saves them. */
    private static void update(String uid, String attPkId, Consumer<DynamicObject> change) {
        AttachmentServiceHelper.update(ENTITY, FIELDS, "uid", uid, attPkId, change.andThen(row -> row.set("modifytime", new Date())));
    }
}
