/*
 * The parts of an attachment-field file's storage path: app, form, bill pk, field key,
 * attachment pk and file name (see AttachmentPersistenceUtil.generateAttachmentFieldPath).
 */
package kd.bos.servicehelper.attachment;

/**
 * A plain holder with no checks. AttachmentFieldServiceHelper.newRow fills one inside the path
 * supplier it hands to storeFile, so one is built only when the posted url is a temporary file.
 */
public class AttachmentFieldSaveDto {

    /**
     * Null when the posted map has no "appid".
     */
    private String appId;
    private String formId;
    /**
     * The posted "billPkId" taken as is, so its type depends on the caller and it may be null.
     */
    private Object billPk;
    private String attKey;
    /**
     * The bd_attachment id, generated before the file is stored, so the path and the new row share
     * it.
     */
    private Object attPk;
    private String fileName;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getBillPk() {
        return billPk;
    }

    public void setBillPk(Object billPk) {
        this.billPk = billPk;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public Object getAttPk() {
        return attPk;
    }

    public void setAttPk(Object attPk) {
        this.attPk = attPk;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
