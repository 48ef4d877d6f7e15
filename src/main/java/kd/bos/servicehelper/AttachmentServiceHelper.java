/*
 * Store of the attachment panel: one bos_attachment row per file, under a bill (fbilltype = form
 * id, finterid = bill pk) or, while the bill is unsaved, under a page id (ftemppageid). An upload
 * whose url is a temporary file is written to the attachment file service and registered with
 * AttachManageService; the row keeps the storage path. Reads turn rows into the maps the panel
 * shows. Removing a row records a backup (snapshot, file-row info, file backup) first; a file
 * still referenced by other rows stays. Also home of the file and preview helpers the field store
 * shares.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.attachment.manage.AttachIdentify;
import kd.bos.attachment.manage.AttachInfo;
import kd.bos.attachment.manage.AttachManageService;
import kd.bos.attachment.recover.AttachmentDeleteInfo;
import kd.bos.attachment.recover.AttachmentRecoveryUtils;
import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";
    private static final String FIELDS = "id,fnumber,ffileid,fattachmentname,fattachmentsize,fextname,fdescription,"
            + "ftemppageid,sort,filesource,dragseq,finterid,fbilltype,fbillstatus,localid,fattachmentpanel,fcreatemen,"
            + "fmodifymen,fcreatetime,fmodifytime";
    /** What every url of a temporary (not yet stored) file contains. */
    public static final String TEMP_URL = "tempfile/download.do?configKey";
    private static final String[] SPECIAL_SYMBOLS = "/,\\,*,\",?,:,<,>,|,..\\,../".split(",");
    private static final Set<String> PREVIEW_TYPES = new HashSet<>(Arrays.asList("pdf", "txt", "doc", "docx", "xls",
            "xlsx", "ppt", "pptx", "wps", "et", "dps", "ofd", "csv", "jpg", "jpeg", "png", "gif", "bmp"));

    /** Saved attachments of the bills, keyed by String.valueOf(pk). */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey,
                                                                        boolean enableTempAccess, boolean dragAtm) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        if (pkIds == null || pkIds.length == 0) {
            return result;
        }
        List<String> pks = new ArrayList<>();
        for (Object pk : pkIds) {
            pks.add(String.valueOf(pk));
        }
        QFilter filter = panelFilter(formId, attachKey).and(new QFilter("finterid", "in", pks));
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray())) {
            result.computeIfAbsent(row.getString("finterid"), k -> new ArrayList<>()).add(toMap(row, enableTempAccess));
        }
        result.values().forEach(list -> sort(list, dragAtm));
        return result;
    }

    public static List<Map<String, Object>> getTempAttachments(String formId, String pageId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        QFilter filter = panelFilter(formId, attachKey).and(new QFilter("ftemppageid", "=", pageId));
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray())) {
            result.add(toMap(row, false));
        }
        sort(result, false);
        return result;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        save(formId, pkId, null, attachKey, attachments);
    }

    public static void uploadTemp(String formId, String pageId, String attachKey, List<Map<String, Object>> attachments) {
        save(formId, null, pageId, attachKey, attachments);
    }

    public static void remove(String formId, Object pkId, Object uid) {
        removeRows(new QFilter("fbilltype", "=", formId).and(new QFilter("finterid", "=", String.valueOf(pkId)))
                .and(new QFilter("fnumber", "=", String.valueOf(uid))));
    }

    public static void removeTemp(String formId, String pageId, Object uid) {
        removeRows(new QFilter("fbilltype", "=", formId).and(new QFilter("ftemppageid", "=", pageId))
                .and(new QFilter("fnumber", "=", String.valueOf(uid))));
    }

    /** Adds the attachments to the page's {controlKey: [attachment maps]} JSON under attachKey. */
    @SuppressWarnings("unchecked")
    public static String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString) {
        Map<String, Object> cache = StringUtils.isBlank(cacheJsonString) ? new LinkedHashMap<>()
                : SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        List<Object> atts = (List<Object>) cache.get(attachKey);
        if (atts == null) {
            atts = new ArrayList<>();
            cache.put(attachKey, atts);
        }
        if (attachments != null) {
            int stored = attachments.isEmpty() ? 0 : storedDragSeqEnd(attachKey, attachments.get(0));
            for (Map<String, Object> att : attachments) {
                Map<String, Object> copy = new LinkedHashMap<>(att);
                copy.putIfAbsent("dragseq", stored + atts.size());
                atts.add(copy);
            }
        }
        return SerializationUtils.toJsonString(cache);
    }

    public static void mark(String uid, String description) {
        mark(uid, description, null);
    }

    public static void mark(String uid, String description, String attPkId) {
        update(uid, attPkId, "fdescription", description);
    }

    public static void rename(String uid, String name) {
        rename(uid, name, null);
    }

    public static void rename(String uid, String name, String attPkId) {
        update(uid, attPkId, "fattachmentname", name);
    }

    /** Writes "dragseq" of the saved attachments (those with an attPkId); null is a no-op. */
    public static void saveDragSeq(List<Map<String, Object>> data) {
        if (data == null) {
            return;
        }
        for (Map<String, Object> att : data) {
            if (att.get("attPkId") != null && att.get("dragseq") != null) {
                update(null, att.get("attPkId").toString(), "dragseq", Integer.parseInt(att.get("dragseq").toString()));
            }
        }
    }

    /** The url's query parameters, decoded; "path" is the storage path of a file url. */
    public static Map<String, Object> parseUrl(String url) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtils.isBlank(url) || url.indexOf('?') < 0) {
            return params;
        }
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            if (!part.isEmpty()) {
                String[] kv = part.split("=", 2);
                params.put(kv[0], kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return params;
    }

    /** The forbidden characters found in the name, separated by blanks; "" when there are none. */
    public static String checkSpeSymbol(String fileName) {
        StringBuilder found = new StringBuilder();
        if (StringUtils.isNotBlank(fileName)) {
            for (String symbol : SPECIAL_SYMBOLS) {
                if (fileName.contains(symbol)) {
                    found.append(found.length() == 0 ? "" : " ").append(symbol);
                }
            }
        }
        return found.toString();
    }

    /**
     * True when the type (or the name's extension) can be previewed (under custom preview, as
     * AttachmentKit.isCustomExtExist says) and the size, when given, is within AttachmentKit's
     * previewLimitSize.
     */
    @SuppressWarnings("rawtypes")
    public static boolean ablePreView(Map attMap) {
        if (attMap == null) {
            return false;
        }
        Object type = attMap.get("type");
        if (StringUtils.isBlank(type) && attMap.get("name") != null) {
            String name = attMap.get("name").toString();
            type = name.substring(name.lastIndexOf('.') + 1);
        }
        String ext = type == null ? "" : type.toString().trim().toLowerCase();
        Object size = attMap.get("size");
        return AttachmentKit.isCustomExtExist(PREVIEW_TYPES.contains(ext), ext) && (StringUtils.isBlank(size)
                || Long.parseLong(size.toString()) <= (Long) AttachmentKit.getAttachmentSysParams().get("previewLimitSize"));
    }

    /**
     * The storage path of an uploaded file. A temporary url is written to the attachment file
     * service at newPath and registered with AttachManageService (name, size, path, source); an
     * already stored file gets one more referencing row.
     */
    public static String storeFile(String url, Supplier<String> newPath, String name, long size, FileSource source) {
        if (!url.contains(TEMP_URL)) {
            String path = storedPath(url);
            new AttachManageService().handleRefCount(path, true);
            return path;
        }
        String path = newPath.get();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            FileServiceFactory.getAttachmentFileService().upload(path, in);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.storageFileNotExist, e.getMessage());
        }
        AttachInfo info = new AttachInfo();
        info.setName(name);
        info.setSize(size);
        info.setPath(path);
        info.setSource(source.getCode());
        new AttachManageService().saveAttach(info);
        return path;
    }

    /** The file's extension: the type given, else the part of the name after its last dot. */
    public static String extension(Object type, String name) {
        return StringUtils.isBlank(type) ? name.substring(name.lastIndexOf('.') + 1) : type.toString();
    }

    /** When the attachment was uploaded: "uploadTime", else "createdate" (millis or a date), else now. */
    public static Date createTime(Map<String, Object> att, Date now) {
        Object created = att.containsKey("uploadTime") ? att.get("uploadTime") : att.get("createdate");
        return created instanceof Number ? new Date(((Number) created).longValue()) : created instanceof Date ? (Date) created : now;
    }

    /** Applies the change to the entity's rows with the id attPkId or, when that is blank, whose uidField is uid, and saves them. */
    public static void update(String entity, String fields, String uidField, String uid, String attPkId, Consumer<DynamicObject> change) {
        QFilter filter = StringUtils.isNotBlank(attPkId) ? new QFilter("id", "=", Long.parseLong(attPkId.trim()))
                : new QFilter(uidField, "=", uid);
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, filter.toArray());
        for (DynamicObject row : rows) {
            change.accept(row);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * Records the deletion of a stored file with its snapshot. A file still referenced by other
     * rows (or onlyRecord) is only recorded; otherwise its bos_svc_attachment row is removed and the
     * file moved to the file service's backup, and both go into the snapshot.
     */
    public static void deleteStoredFile(String path, AttachmentDeleteInfo info, boolean onlyRecord) {
        AttachManageService manage = new AttachManageService();
        if (onlyRecord || manage.handleRefCount(path, false) > 1) {
            info.setAttachManageInfo(orFileOnly(manage.getAttachInfo(path), info, path));
            AttachmentRecoveryUtils.recordDeleteAttachmentsInfo(new FileDeleteItemExt(path, info, true));
            return;
        }
        AttachIdentify identify = manage.removeAttach(path);
        info.setAttachManageInfo(orFileOnly(identify.getAttachInfo(), info, path));
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (fileService.exists(path)) {
            info.setBackupPath(fileService.delete(path));
        }
        AttachmentRecoveryUtils.recordDeleteAttachmentsInfo(new FileDeleteItemExt(path, info, false));
    }

    /** The storage path behind an attachment url: a temporary url as it is, else its "path" parameter. */
    public static String storedPath(String url) {
        Object path = url == null || url.contains(TEMP_URL) ? null : parseUrl(url).get("path");
        return path == null ? url : path.toString();
    }

    private static AttachInfo orFileOnly(AttachInfo attachInfo, AttachmentDeleteInfo info, String path) {
        if (attachInfo == null) {
            attachInfo = new AttachInfo();
            attachInfo.setName(info.getName());
            attachInfo.setSize(info.getSize());
            attachInfo.setPath(path);
        }
        return attachInfo;
    }

    /** One past the highest dragseq stored for the saved bill (billPkId) in the panel; 0 for a new bill. */
    private static int storedDragSeqEnd(String attachKey, Map<String, Object> att) {
        Object pkId = att.get("billPkId");
        int end = 0;
        if (StringUtils.isNotBlank(pkId) && !"0".equals(pkId.toString())) {
            QFilter filter = panelFilter(String.valueOf(att.get("entityNum")), attachKey).and(new QFilter("finterid", "=", pkId.toString()));
            for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,dragseq", filter.toArray())) {
                end = Math.max(end, row.getInt("dragseq") + 1);
            }
        }
        return end;
    }

    private static QFilter panelFilter(String formId, String attachKey) {
        QFilter filter = new QFilter("fbilltype", "=", formId);
        return StringUtils.isBlank(attachKey) ? filter : filter.and(new QFilter("fattachmentpanel", "=", attachKey));
    }

    private static void save(String formId, Object pkId, String pageId, String attachKey, List<Map<String, Object>> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        String appId = FormMetadataCache.getFormConfig(formId).getAppId();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i++) {
            Map<String, Object> att = attachments.get(i);
            String uid = String.valueOf(att.get("uid"));
            String name = String.valueOf(att.get("name"));
            long size = att.get("size") == null ? 0L : Long.parseLong(att.get("size").toString());
            String path = storeFile(String.valueOf(att.get("url")), () -> AttachmentPersistenceUtil.getAttachmentPath(appId,
                    formId, attachKey, pkId != null ? pkId : pageId, name), name, size, FileSource.ATTACHMENT_PANEL);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("id", ID.genLongId());
            row.set("fnumber", uid);
            row.set("ffileid", path);
            row.set("fattachmentname", name);
            row.set("fattachmentsize", size);
            row.set("fextname", extension(att.get("type"), name));
            row.set("fdescription", att.get("description") == null ? null : att.get("description").toString());
            row.set("ftemppageid", pageId);
            row.set("sort", i);
            row.set("filesource", att.get("filesource") == null ? 1 : Integer.parseInt(att.get("filesource").toString()));
            row.set("dragseq", att.get("dragseq") == null ? i : Integer.parseInt(att.get("dragseq").toString()));
            row.set("finterid", pkId == null ? null : String.valueOf(pkId));
            row.set("fbilltype", formId);
            row.set("localid", att.get("localId") == null ? null : att.get("localId").toString());
            row.set("fattachmentpanel", attachKey);
            row.set("fcreatemen", userId);
            row.set("fmodifymen", userId);
            row.set("fcreatetime", createTime(att, now));
            row.set("fmodifytime", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static void removeRows(QFilter filter) {
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray())) {
            deleteStoredFile(row.getString("ffileid"), AttachmentRecoveryUtils.buildAttachmentPanelDeleteInfo(row), false);
            DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", row.getPkValue()).toArray());
        }
    }

    /** Sets one field of the rows with the id attPkId or, when that is blank, with the uid. */
    private static void update(String uid, String attPkId, String field, Object value) {
        update(ENTITY, FIELDS, "fnumber", uid, attPkId, row -> {
            row.set(field, value);
            row.set("fmodifytime", new Date());
        });
    }

    private static Map<String, Object> toMap(DynamicObject row, boolean guestAccess) {
        Map<String, Object> att = new HashMap<>();
        String encoded = encode(row.getString("ffileid"));
        att.put("uid", row.getString("fnumber"));
        att.put("name", row.getString("fattachmentname"));
        att.put("size", row.getLong("fattachmentsize"));
        att.put("type", row.getString("fextname"));
        String url = UrlService.getAttachmentDownloadUrl(encoded);
        String previewUrl = ablePreView(att) ? UrlService.getAttachmentPreviewUrl(encoded) : null;
        att.put("url", guestAccess ? AttachmentUrlUtil.appendFileUrlSecureGuestParam(url) : url);
        if (previewUrl != null) {
            att.put("previewurl", guestAccess ? AttachmentUrlUtil.appendFileUrlSecureGuestParam(previewUrl) : previewUrl);
        }
        Date created = row.getDate("fcreatetime");
        Long createdMillis = created == null ? 0L : created.getTime();
        att.put("createdate", createdMillis);
        att.put("uploadTime", createdMillis);
        DynamicObject creator = row.getDynamicObject("fcreatemen");
        att.put("creator", creator == null ? new LocaleString("") : creator.getLocaleString("name"));
        att.put("description", row.getString("fdescription"));
        att.put("attPkId", row.getLong("id"));
        att.put("dragseq", row.getInt("dragseq"));
        att.put("filesource", row.getInt("filesource"));
        att.put("status", "success");
        att.put("entityNum", row.getString("fbilltype"));
        att.put("billPkId", row.getString("finterid"));
        if (StringUtils.isNotBlank(row.getString("localid"))) {
            att.put("localId", row.getString("localid"));
        }
        return att;
    }

    private static void sort(List<Map<String, Object>> atts, boolean dragAtm) {
        Comparator<Map<String, Object>> byTime = Comparator.comparingLong(a -> (Long) a.get("createdate"));
        atts.sort(dragAtm ? Comparator.<Map<String, Object>>comparingInt(a -> (Integer) a.get("dragseq")).thenComparing(byTime)
                : byTime.thenComparingLong(a -> (Long) a.get("attPkId")));
    }

    private static String encode(String path) {
        return path == null ? "" : URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }
}
