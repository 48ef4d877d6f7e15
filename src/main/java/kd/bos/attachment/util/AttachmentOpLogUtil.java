/*
 * Builds the AttachmentInfo of an operation on a file of a form: the bill (entity number, pk, app),
 * the control, the kind of field and source, the file (url, name, extension), who and when, and the
 * client it came from. The operation log and the file-bill mapping are written from it.
 */
package kd.bos.attachment.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;

public class AttachmentOpLogUtil {

    public static AttachmentInfo packageAttachmentInfo(IFormView view, String key, FieldType fieldType,
            AttachmentType attType, String pathOrUrl) {
        AttachmentInfo info = new AttachmentInfo();
        info.setAttSourceType(attType);
        info.setFieldType(fieldType);
        info.setAttKey(key);
        info.setFieldKey(key);
        info.setEntityNum(AttachmentKit.getPermissionEntityNum(view));
        Object pk = view.getModel().getDataEntity().getPkValue();
        info.setBillPkId(pk == null ? null : String.valueOf(pk));
        info.setAppId(view.getFormShowParameter().getServiceAppId());
        info.setDownloadUrl(pathOrUrl);
        String path = BillFileMappingWriter.filePath(pathOrUrl);
        String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        info.setFileName(name);
        info.setExt(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        RequestContext rc = RequestContext.get();
        info.setCreateUserId(rc.getUserId());
        Date now = new Date();
        info.setCreateTime(now);
        info.setModifyTime(now);
        boolean isWeb = !"mobile".equals(rc.getClient()) && !(view instanceof IMobileView);
        info.setClient(isWeb ? "web" : "mobile");
        return info;
    }
}
