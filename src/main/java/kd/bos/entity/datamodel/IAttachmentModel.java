/*
 * Data access of the attachment panel: saved attachments of a bill, temporary ones of a page,
 * upload, removal, mark and rename, the page-cache JSON of temporary attachments and preview
 * helpers. The panel creates its implementation by class name.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

public interface IAttachmentModel {

    /**
     * The deprecated forms of each method lack the entityId argument that their replacements take.
     */
    @Deprecated
    List<Map<String, Object>> getData(IDataModel model, String attachKey);

    List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId);

    /**
     * Adds enableTempAccess to the entityId form; the five-argument overload below also adds
     * dragAtm.
     */
    List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId, boolean enableTempAccess);

    List<Map<String, Object>> getData(IDataModel model, String attachKey, String entityId, boolean enableTempAccess,
                                      boolean dragAtm);

    @Deprecated
    List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId);

    /**
     * Temporary attachments are looked up by pageId, not by the bill's data.
     */
    List<Map<String, Object>> getTempData(IDataModel model, String attachKey, String pageId, String entityId);

    @Deprecated
    void remove(IDataModel model, Map<String, Object> attach);

    void remove(IDataModel model, Map<String, Object> attach, String entityId);

    @Deprecated
    void removeTemp(IDataModel model, String pageId, Map<String, Object> attach);

    /**
     * Removes a temporary attachment of the given page, as remove does for a saved one.
     */
    void removeTemp(IDataModel model, String pageId, Map<String, Object> attach, String entityId);

    @Deprecated
    void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments);

    void upload(IDataModel model, String attachKey, List<Map<String, Object>> attachments, String entityId);

    @Deprecated
    void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments);

    /**
     * Takes pageId as well, unlike upload, which works only from the model and attachKey.
     */
    void uploadTemp(IDataModel model, String attachKey, String pageId, List<Map<String, Object>> attachments,
                    String entityId);

    /**
     * Builds the returned string from attachKey, the attachments and the cache JSON passed in.
     */
    String getCacheJsonString(String attachKey, List<Map<String, Object>> attachments, String cacheJsonString);

    void mark(String uid, String description);

    /**
     * Takes attPkId in addition to uid, as the three-argument rename does.
     */
    void mark(String uid, String description, String attPkId);

    void rename(String uid, String name);

    void rename(String uid, String name, String attPkId);

    String getTempFilePreviewUrl(String path);

    String checkSpeSymbol(String fileName);

    /**
     * Decides from the attachment's own map, not from a type string as in IAttachmentFieldModel's
     * overload.
     */
    boolean ablePreView(Map<String, Object> attMap);
}
