/*
 * Stand-in for the host's attachment settings service: the settings come from the custom system
 * parameters (e.g. "yzjpreview": mobile preview through the office app).
 */
package kd.bos.service.attachment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class DefaultAttachmentService implements IAttachmentService {

    public Map<String, Object> getAttSetting() {
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        Map<String, Object> setting = new HashMap<>();
        setting.put("yzjpreview", Boolean.parseBoolean(params.get("yzjpreview")));
        return setting;
    }
}
