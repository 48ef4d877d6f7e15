/*
 * Close-callback handler of the encrypt-confirm form opened before an attachment field download:
 * as for the panel, but the attachments are the bd_attachment rows of the field's value (in the
 * current row when the field is in an entry).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanelEncrypt;

public class AttachmentEditEncrypt extends AttachmentPanelEncrypt {

    @Override
    protected List<Map<String, Object>> getAttachments(IFormView view, String methodKey) {
        FieldEdit edit = view.getControl(methodKey);
        IDataModel model = view.getModel();
        String fieldKey = edit == null ? methodKey : edit.getFieldKey();
        String entryKey = edit == null ? null : edit.getEntryKey();
        Object value = StringUtils.isBlank(entryKey) ? model.getValue(fieldKey)
                : model.getValue(fieldKey, model.getEntryCurrentRowIndex(entryKey));
        List<Map<String, Object>> atts = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject att = row.getDynamicObject("fbasedataid");
                if (att != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("uid", att.getString("uid"));
                    map.put("name", att.getString("name"));
                    map.put("url", att.getString("url"));
                    atts.add(map);
                }
            }
        }
        return atts;
    }
}
