/*
 * Writes the file-bill mapping (entity bos_billfilemapping): one row per file of a bill, keyed by
 * the file's storage path, so later checks and removals know which bill a file belongs to.
 */
package kd.bos.attachment.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.form.control.UrlUtil;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillFileMappingWriter {

    public static final String ENTITY = "bos_billfilemapping";

    /** Writes, before returning, one mapping row per info with a non-blank url. */
    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        List<DynamicObject> rows = new ArrayList<>(infos.size());
        for (AttachmentInfo info : infos) {
            if (StringUtils.isBlank(info.getDownloadUrl())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("path", filePath(info.getDownloadUrl()));
            row.set("entitynum", info.getEntityNum());
            row.set("billpkid", info.getBillPkId());
            row.set("fieldkey", info.getAttKey());
            row.set("fieldtype", info.getFieldType() == null ? null : info.getFieldType().getValue());
            row.set("appid", info.getAppId());
            row.set("creator_id", RequestContext.get().getCurrUserId());
            row.set("createtime", new Date());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The storage path of a file url: the decoded "path" parameter of a download or preview url,
     * or the decrypted, decoded path itself (cut before any appended "&" parameter). A url without
     * a path parameter, such as a temporary file's, is kept whole.
     */
    public static String filePath(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String path = AttachmentUrlUtil.decryptPath(url);
        String param = UrlUtil.getParam(path, "path");
        if (StringUtils.isNotEmpty(param)) {
            path = param;
        } else if (path.contains("?")) {
            return path;
        }
        return URLDecoder.decode(path, StandardCharsets.UTF_8).split("&")[0];
    }
}
