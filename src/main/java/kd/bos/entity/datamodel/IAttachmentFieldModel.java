/*
 * Data access of the attachment field: save the posted attachments as bd_attachment rows, delete
 * one, mark, rename and reorder, and preview helpers. The field creates its implementation by
 * class name.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public interface IAttachmentFieldModel {

    List<DynamicObject> saveAttachments(IDataModel model, String pageId, String entityId,
                                        List<Map<String, Object>> attachs);

    void deleteAttachments(String formId, String tableName, Map<String, Object> attachs);

    void mark(String uid, LocaleString description);

    void mark(String uid, LocaleString description, String attPkId);

    void rename(String uid, String name);

    void rename(String uid, String name, String attPkId);

    void setDragSeq(Integer dragSeq, String attPkId);

    boolean ablePreView(String type);

    String getTempFilePreviewUrl(String path);

    String checkSpeSymbol(String fileName);

    boolean ablePreView(Map<String, Object> attMap);
}
