/*
 * Keeps one metadata row per stored file in the bos_svc_attachment entity, resolves a file number
 * or path to that row, fills in MD5 digests on demand and keeps a per-row reference counter.
 * Callers pass either a storage path or an encoded file number; handlePath reduces a number to its
 * last segment, and isFilePath decides whether lookups filter on the path or number field. When no
 * row exists, the legacy t_bas_filepathmapping table supplies the path and can trigger creation of
 * a new row through saveAttach. Every write runs in its own TX.requiresNew transaction, so it
 * commits or fails apart from the caller's transaction.
 */
package kd.bos.attachment.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 文件信息服务
 */
public class AttachManageService implements IAttachManageService {

    /**
     * Entity whose rows are read, created, updated and deleted by every method below.
     */
    private static final String ENTITY_NAME = "bos_svc_attachment";

    protected Log log = LogFactory.getLog(this.getClass());

    /**
     * 保存附件信息
     *
     * @param attachInfo
     * @return 附件编码
     */
    public String saveAttach(AttachInfo attachInfo) {
        // The single-item overload wraps the list version, so the one returned number is always at
        // index 0.
        List<String> attachNoList = saveAttach(Collections.singletonList(attachInfo));
        return attachNoList.get(0);
    }

    /**
     * 保存附件信息
     *
     * @param attachList
     * @return 附件编码列表
     */
    @Override
    public List<String> saveAttach(List<AttachInfo> attachList) {
        // Numbers are added in input order, so index i of the result belongs to attachList element
        // i.
        List<String> attachNoList = new ArrayList<>(attachList.size());
        List<DynamicObject> attachDyList = new ArrayList<>(attachList.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        for (AttachInfo attachInfo : attachList) {
            String attachName = attachInfo.getName();
            String fileExt = attachInfo.getExt();
            if (StringUtils.isBlank(fileExt)) {
                // Extension falls back to the text after the last dot: "report.pdf" gives "pdf"; a
                // name with no dot has lastIndexOf -1, so the whole name becomes the extension.
                fileExt = attachName.substring(attachName.lastIndexOf(".") + 1);
                attachInfo.setExt(fileExt);
            }
            Long attachId = attachInfo.getId();
            if (attachId == null) {
                // Generated ids and numbers are written back into the caller's AttachInfo, so
                // after the call the caller holds the stored identity.
                attachId = ID.genLongId();
                attachInfo.setId(attachId);
            }
            String attachNum = attachInfo.getNumber();
            if (attachNum == null) {
                // Only a null number is replaced; an empty string is kept and stored as given.
                attachNum = genAttachNum(attachId);
                attachInfo.setNumber(attachNum);
            }
            attachNoList.add(attachNum);
            Long creatorId = attachInfo.getCreatorid();
            if (creatorId == null) {
                // Missing creator and org are taken from the current request context, so a context
                // must be present when these are null.
                creatorId = RequestContext.get().getCurrUserId();
            }
            Long orgId = attachInfo.getOrgId();
            if (orgId == null) {
                orgId = RequestContext.get().getOrgId();
            }
            String bizAppId = attachInfo.getBizAppId();
            if (StringUtils.isEmpty(bizAppId)) {
                // A blank business app id is stored as a single space, not as an empty value.
                bizAppId = " ";
            }
            String status = attachInfo.getStatus();
            if (StringUtils.isEmpty(status)) {
                // Status defaults to the USABLE code when empty.
                status = String.valueOf(AttachStatus.USABLE.getCode());
            }
            long attachSize = attachInfo.getSize();
            DynamicObject dyObj = new DynamicObject(dataEntityType);
            dyObj.set("id", attachId);
            dyObj.set("number", attachNum);
            dyObj.set("name", attachName);
            dyObj.set("size", attachSize);
            dyObj.set("source", attachInfo.getSource());
            dyObj.set("identify", attachInfo.getIdentify());
            dyObj.set("path", attachInfo.getPath());
            dyObj.set("ext", fileExt);
            dyObj.set("creator", creatorId);
            dyObj.set("createtime", new Date());
            dyObj.set("org", orgId);
            dyObj.set("bizappid", bizAppId);
            dyObj.set("enable", status);
            dyObj.set("status", "C");
            dyObj.set("disktype", getDiskType());
            // Each new row starts with one reference; handleRefCount raises or lowers it later.
            dyObj.set("refcount", 1);
            attachDyList.add(dyObj);
        }
        // All rows are saved in one call inside a new transaction, so the batch commits
        // independently of any outer transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(attachDyList.toArray(new DynamicObject[attachDyList.size()]));
        }
        return attachNoList;
    }

    /**
     * 根据文件编码获取文件路径
     *
     * @param attachOriNo
     * @return 文件路径，找不到时返回原值
     */
    @Override
    public String getAttachPath(String attachOriNo) {
        // Blank input and values already recognised as paths are returned unchanged without any
        // query.
        if (StringUtils.isBlank(attachOriNo) || isFilePath(attachOriNo)) {
            return attachOriNo;
        }
        // The lookup key is the decoded last segment, but on a miss the original argument is
        // returned, not the normalised one.
        String attachNo = handlePath(attachOriNo);
        AttachInfo attachInfo = getAttachInfo(attachNo);
        if (attachInfo != null) {
            return attachInfo.getPath();
        }
        // Passing true registers the mapped path as a new attachment row, so the next call finds
        // it in the entity directly.
        String attachPath = getPathFromPathMapping(attachNo, true);
        if (StringUtils.isBlank(attachPath)) {
            return attachOriNo;
        }
        return attachPath;
    }

    /**
     * 先查询摘要，若摘要为空则计算摘要并保存到附件表后返回
     *
     * @param attachInfo 附件相关信息
     * @param queryPath  查询路径或者文件编码
     * @return 文件摘要，计算失败时返回null
     */
    public String queryIdentifyWithSave(AttachInfo attachInfo, String queryPath) {
        // The number comes from the normalised value, while the path filter uses the raw
        // queryPath, so either form can match an existing row.
        String attachNo = handlePath(queryPath);
        // 按文件编码或文件路径查询附件
        QFilter qFilter = new QFilter("number", "=", attachNo);
        qFilter.or(new QFilter("path", "=", queryPath));
        QFilter[] qFilters = {qFilter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, qFilters);
        if (dynamicObject != null) {
            String identify = dynamicObject.getString("identify");
            if (StringUtils.isBlank(identify)) {
                // A stored row with a blank digest gets one computed from its file and saved back;
                // any failure returns null and the row keeps its blank digest.
                try (TXHandle txHandle = TX.requiresNew()) {
                    String path = dynamicObject.getString("path");
                    dynamicObject.set("identify", computeDigest(path));
                    SaveServiceHelper.update(dynamicObject);
                } catch (Exception ex) {
                    log.error("计算文件摘要失败：", ex);
                    return null;
                }
            }
            return dynamicObject.getString("identify");
        }
        String realPath;
        // With no stored row, the file path is either taken as given or looked up in the mapping
        // table without saving there, because saveAttach below creates the row itself.
        if (isFilePath(queryPath)) {
            realPath = queryPath;
            attachInfo.setPath(queryPath);
        } else {
            attachInfo.setNumber(attachNo);
            realPath = getPathFromPathMapping(attachNo, false);
            attachInfo.setPath(realPath);
        }
        try {
            String identify = computeDigest(realPath);
            attachInfo.setIdentify(identify);
            // The row is saved only after the digest succeeds; a read failure logs and returns
            // null, leaving nothing stored.
            saveAttach(attachInfo);
        } catch (Exception ex) {
            log.error("计算文件摘要失败：", ex);
            return null;
        }
        return attachInfo.getIdentify();
    }

    /**
     * 移除附件信息
     *
     * @param fileNo
     * @return 附件标识信息
     */
    @Override
    public AttachIdentify removeAttach(String fileNo) {
        // The identify result is computed before the row is deleted, so its count and path
        // describe the state before removal.
        AttachIdentify attachIdentify = getAttachIdentify(fileNo);
        deleteAttachInfo(attachIdentify);
        return attachIdentify;
    }

    /**
     * 获取附件标识信息
     *
     * @param fileNo
     * @return 附件标识信息
     */
    public AttachIdentify getAttachIdentify(String fileNo) {
        // Count starts at 1 and the path holds the normalised input, so a miss still returns a
        // usable result with a count of 1.
        int refCount = 1;
        String attachNo = handlePath(fileNo);
        AttachIdentify res = new AttachIdentify();
        res.setCount(refCount);
        res.setPath(attachNo);
        QFilter qFilter;
        if (isFilePath(attachNo)) {
            qFilter = new QFilter("path", "=", attachNo);
        } else {
            qFilter = new QFilter("number", "=", attachNo);
        }
        QFilter[] qFilters = {qFilter};
        AttachInfo attachInfo = getAttachInfo(qFilters);
        if (attachInfo == null) {
            return res;
        }
        res.setAttachInfo(attachInfo);
        res.setPath(attachInfo.getPath());
        // 若摘要为空则认为只有一个，无需查询引用个数
        String identify = attachInfo.getIdentify();
        // The reference count is queried only when the row has a non-blank digest; otherwise the
        // count stays 1.
        if (StringUtils.isNotBlank(identify)) {
            refCount = getAttachRefCount(identify, attachInfo.getPath());
            res.setCount(refCount);
        }
        return res;
    }

    /**
     * 删除附件信息
     *
     * @param attachIdentify
     */
    public void deleteAttachInfo(AttachIdentify attachIdentify) {
        // Nothing is deleted when no row was found or its id is null or zero.
        if (attachIdentify == null || attachIdentify.getAttachInfo() == null) {
            return;
        }
        Long id = attachIdentify.getAttachInfo().getId();
        if (id == null || id == 0L) {
            return;
        }
        // Deletion by id runs in its own transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            DeleteServiceHelper.delete(ENTITY_NAME, new QFilter("id", "=", id).toArray());
        }
    }

    /**
     * 从文件路径映射表中查询文件路径，可选择保存为附件信息
     *
     * @param attachNo
     * @return 文件路径
     */
    protected String getPathFromPathMapping(String attachNo, boolean save) {
        String sql = "select ffileid,fpath from t_bas_filepathmapping where ffileid=?";
        // If the mapping table returns several rows, the path of the last row read wins; none
        // gives null.
        String attachPath = DB.query(DBRoute.base, sql, new SqlParameter[]{new SqlParameter("ffileid", java.sql.Types.VARCHAR, attachNo)}, rs -> {
            String path = null;
            while (rs.next()) {
                path = rs.getString("fpath");
            }
            return path;
        });
        // A blank mapped path is returned without saving, and save=false never writes.
        if (StringUtils.isNotBlank(attachPath) && save) {
            AttachInfo attachInfo = new AttachInfo();
            attachInfo.setNumber(attachNo);
            attachInfo.setPath(attachPath);
            // Name is the text after the last slash: "dir/sub/a.png" gives "a.png"; a path with no
            // slash keeps the whole path.
            String fileName = attachPath.substring(attachPath.lastIndexOf("/") + 1);
            attachInfo.setPath(attachPath);
            attachInfo.setName(fileName);
            // A single-space digest counts as blank to isNotBlank checks, so getAttachIdentify
            // skips the reference query for these rows.
            attachInfo.setIdentify(" ");
            attachInfo.setSource(FileSource.Unknown.getCode());
            saveAttach(attachInfo);
        }
        return attachPath;
    }

    /**
     * 计算摘要
     *
     * @param path
     * @return 文件内容的MD5
     */
    private String computeDigest(String path) throws IOException {
        // The stream is closed by try-with-resources; IO errors are logged and then rethrown to
        // the caller.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            return DigestUtils.md5Hex(inputStream);
        } catch (IOException ioException) {
            log.error(ioException);
            throw ioException;
        }
    }

    /**
     * 获取附件信息
     *
     * @param attachNo 文件路径| 文件信息编码
     * @return 附件信息
     */
    @Override
    public AttachInfo getAttachInfo(String attachNo) {
        QFilter[] qFilters;
        // Chooses the path or number field depending on what isFilePath reports; no decoding is
        // done here, unlike handlePath.
        if (isFilePath(attachNo)) {
            qFilters = new QFilter[]{new QFilter("path", "=", attachNo)};
        } else {
            qFilters = new QFilter[]{new QFilter("number", "=", attachNo)};
        }
        return getAttachInfo(qFilters);
    }

    /**
     * 获取附件信息
     *
     * @return 附件信息，不存在时返回null
     */
    private AttachInfo getAttachInfo(QFilter[] qFilters) {
        // Loads only the listed fields, so fields outside this list, such as creator or refcount,
        // stay unset on the result.
        DynamicObject attachDyobj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_NAME, "id,number,name,size,identify,source,path,disktype", qFilters);
        if (attachDyobj == null) {
            return null;
        }
        AttachInfo attachInfo = new AttachInfo();
        attachInfo.setId(attachDyobj.getLong("id"));
        attachInfo.setNumber(attachDyobj.getString("number"));
        attachInfo.setName(attachDyobj.getString("name"));
        // Size is read with getInt, while saveAttach writes it from a long.
        attachInfo.setSize(attachDyobj.getInt("size"));
        attachInfo.setIdentify(attachDyobj.getString("identify"));
        attachInfo.setSource(attachDyobj.getString("source"));
        attachInfo.setPath(attachDyobj.getString("path"));
        attachInfo.setDiskType(attachDyobj.getString("disktype"));
        return attachInfo;
    }

    /**
     * 根据摘要，获取附件引用数量
     *
     * @param identify
     * @return 引用数量
     */
    private int getAttachRefCount(String identify, String path) {
        String sql = "select count(fid) count from t_svc_attachment where fidentify = ? and fpath=?";
        // The result is the number of rows that share the digest and the path.
        return DB.query(DBRoute.base, sql, new SqlParameter[]{new SqlParameter("fidentify", java.sql.Types.VARCHAR, identify), new SqlParameter("fpath", java.sql.Types.VARCHAR, path)}, rs -> {
            int count = 0;
            while (rs.next()) {
                count = rs.getInt("count");
            }
            return count;
        });
    }

    /**
     * 处理文件路径
     *
     * @param attachNo
     * @return 文件路径或文件编码
     */
    protected String handlePath(String attachNo) {
        // Blank values and paths pass through untouched; only numbers are decoded and trimmed.
        if (StringUtils.isBlank(attachNo)) {
            return attachNo;
        }
        if (isFilePath(attachNo)) {
            return attachNo;
        }
        try {
            // URL decoding turns "%2F" into "/", so an encoded "files%2Fabc" becomes "files/abc"
            // before the segment is cut.
            attachNo = URLDecoder.decode(attachNo, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // On a decoding error the undecoded value is kept and processing continues.
            log.error(ex);
        }
        // Keeps the text after the last slash: "files/abc" gives "abc"; a trailing slash, as in
        // "files/", leaves the value unchanged because nothing follows it.
        int lastIndex = attachNo.lastIndexOf('/');
        if (lastIndex > -1 && attachNo.length() > lastIndex + 1) {
            attachNo = attachNo.substring(lastIndex + 1);
        }
        return attachNo;
    }

    /**
     * 是否是文件路径
     *
     * @param attachNo 文件路径| 文件信息编码
     * @return 是否是文件路径
     */
    public boolean isFilePath(String attachNo) {
        // Delegates the path test to AttachmentManageUtils, which every lookup branch in this
        // class relies on.
        return AttachmentManageUtils.isFilePath(attachNo);
    }

    /**
     * Value written to disktype for every row saved here; subclasses can override it.
     */
    protected String getDiskType() {
        return "0";
    }

    /**
     * 生成附件编码
     *
     * @param attachId
     * @return 附件编码
     */
    private String genAttachNum(Long attachId) {
        // The number is the id in lowercase hex: id 255 gives "ff".
        return Long.toHexString(attachId);
    }

    /**
     * 处理引用次数
     *
     * @param path          文件路径
     * @param isIncreaseCount 引用次数增加或者减少
     * @return 返回更新前的引用次数
     */
    public int handleRefCount(String path, boolean isIncreaseCount) {
        // Normalisation here uses ImageManageService.handlePath rather than this class's own
        // handlePath.
        ImageManageService imageManageService = new ImageManageService();
        path = imageManageService.handlePath(path);
        QFilter[] qFilters;
        if (isFilePath(path)) {
            qFilters = new QFilter[]{new QFilter("path", "=", path)};
        } else {
            qFilters = new QFilter[]{new QFilter("number", "=", path)};
        }
        // A missing row returns 1 and nothing is written.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_NAME, qFilters);
        if (dynamicObject == null) {
            return 1;
        }
        // A stored zero counts as 1. Increasing from 3 saves 4 and returns 3.
        int refCount = dynamicObject.getInt("refcount") == 0 ? 1 : dynamicObject.getInt("refcount");
        if (isIncreaseCount) {
            dynamicObject.set("refcount", refCount + 1);
        } else {
            // Decreasing never goes below 1: at 1 the method returns 1 without saving.
            if (refCount <= 1) {
                return refCount;
            }
            dynamicObject.set("refcount", refCount - 1);
        }
        // The updated count is saved in its own transaction; the returned value is always the
        // count before the change.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.update(dynamicObject);
        }
        return refCount;
    }
}
