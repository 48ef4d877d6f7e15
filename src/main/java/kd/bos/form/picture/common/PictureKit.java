/*
 * Removal of a picture of a picture field or an image list: the stored image file goes, its
 * file-bill mapping rows go, and the removal is reported to the attachment manager service.
 */
package kd.bos.form.picture.common;

import java.util.Collections;
import java.util.Map;

import kd.bos.attachment.util.AttachmentOpLogUtil;
import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.mservice.attachment.FieldType;
import kd.bos.mservice.attachment.IAttachmentManagerService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class PictureKit {

    /**
     * info holds "url" (the picture, possibly encrypted or encoded), "fieldKey" and, for an image
     * list, "index"; pkId is the bill the picture belongs to.
     */
    public static void removePicture(Map<String, Object> info, Object pkId, IFormView view) {
        String path = BillFileMappingWriter.filePath(String.valueOf(info.get("url")));
        if (StringUtils.isBlank(path)) {
            return;
        }
        FileService fileService = FileServiceFactory.getImageFileService();
        if (fileService.exists(path)) {
            fileService.delete(path);
        }
        DeleteServiceHelper.delete(BillFileMappingWriter.ENTITY, new QFilter[] { new QFilter("path", "=", path) });

        AttachmentType attType = info.containsKey("index") ? AttachmentType.image : AttachmentType.toolbar;
        AttachmentInfo attInfo = AttachmentOpLogUtil.packageAttachmentInfo(view, (String) info.get("fieldKey"),
                FieldType.Image, attType, path);
        attInfo.setBillPkId(pkId == null ? null : String.valueOf(pkId));
        IAttachmentManagerService managerService = (IAttachmentManagerService) ServiceFactory
                .getService("IAttachmentManagerService");
        managerService.afterDoOperation(Collections.singletonList(attInfo), AttachmentOpType.Remove);
    }
}
