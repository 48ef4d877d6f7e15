/*
 * Attachment settings service; getAttSetting returns the settings by name (e.g. "yzjpreview").
 */
package kd.bos.mservice.attachment;

import java.util.Map;

public interface IAttachmentService {

    Map<String, Object> getAttSetting();
}
