/*
 * Extension point around attachment operations, looked up by the name "IAttachmentManagerService".
 * beforeDoOperation answers a map with a Boolean "enable" (and "cancleMsg" when false);
 * beforeSendData returns the infos, in the same order, with their visibility flags decided;
 * afterDoOperation is told what was done.
 */
package kd.bos.mservice.attachment;

import java.util.List;
import java.util.Map;

public interface IAttachmentManagerService {

    Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);

    List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos);

    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);
}
