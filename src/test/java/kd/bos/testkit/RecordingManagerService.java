package kd.bos.testkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.mservice.attachment.AttachmentOpType;
import kd.bos.service.attachment.DefaultAttachmentManagerService;

/** A manager service that records what the controls hand it and, while refuse is set, refuses every operation with it. */
public class RecordingManagerService extends DefaultAttachmentManagerService {
    /** "send &lt;control key&gt; &lt;count&gt;" for data sent to the client, "&lt;operation&gt; [file names]" after an operation. */
    public final List<String> calls = new ArrayList<>();
    public String refuse;

    @Override
    public Map<String, Object> beforeDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        Map<String, Object> result = super.beforeDoOperation(infos, opType);
        if (refuse != null) {
            result.put("enable", false);
            result.put("cancleMsg", refuse);
        }
        return result;
    }

    @Override
    public List<AttachmentInfo> beforeSendData(List<AttachmentInfo> infos) {
        calls.add("send " + infos.get(0).getAttKey() + " " + infos.size());
        return infos;
    }

    @Override
    public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        calls.add(opType + " " + infos.stream().map(AttachmentInfo::getFileName).collect(Collectors.toList()));
    }
}
