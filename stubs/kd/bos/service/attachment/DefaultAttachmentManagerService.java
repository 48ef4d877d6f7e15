/*
 * Stand-in for the host's default attachment manager service: allows every operation, sends the
 * attachments as they are and logs each operation done.
 */
package kd.bos.service.attachment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.mservice.attachment.IAttachmentManagerService;

public class DefaultAttachmentManagerService implements IAttachmentManagerService {
    private static final Log log = LogFactory.getLog(DefaultAttachmentManagerService.class);

    public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        Map<String, Object> result = new HashMap<>();
        result.put("enable", Boolean.TRUE);
        return result;
    }

    public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
        return infos;
    }

    public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        StringBuilder names = new StringBuilder();
        for (AttachmentInfo info : infos) {
            names.append(names.length() == 0 ? "" : ", ").append(info.getFileName());
        }
        log.info("attachment " + opType + " on " + (infos.isEmpty() ? "-" : infos.get(0).getEntityNum()) + ": " + names);
    }
}
