/*
 * Describes one attachment for the attachment manager service: where it lives (control, entity,
 * bill, field), the file (name, size, urls, mark) and who made it when. The manager service may
 * turn off its visibility flags; they all start true.
 */
package kd.bos.mservice.attachment;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Plain mutable bean with no checks: each setter stores its argument as given, null included, and
 * each getter returns the stored reference, so the Date and List values are shared with the caller
 * rather than copied.
 */
public class AttachmentInfo implements Serializable {

    /**
     * Fixed serial version id; changing it makes instances serialized under the current value fail
     * to deserialize, so keep it when fields are added.
     */
    private static final long serialVersionUID = 8114823006207463529L;

    /**
     * Kind of source control; PictureKit sets image when the removed picture's info carries an
     * "index" (an image list) and toolbar otherwise.
     */
    private AttachmentType attSourceType;
    private String attKey;
    private String entityNum;
    /**
     * Bill pk kept as text: PictureKit stores String.valueOf of the pk, or null when there is
     * none, so a numeric pk such as 1001 arrives here as "1001".
     */
    private String billPkId;
    private String billEntryPkId;
    /**
     * Boxed, so null can mean the attachment row id is not known, unlike fileSize, which reads 0
     * when never set.
     */
    private Long attPkId;
    private String ext;
    private String fileName;
    /**
     * Primitive, so an unset size and an empty file both read as 0.
     */
    private long fileSize;
    private String downloadUrl;
    private String previewUrl;
    private String mark;
    private String appId;
    /**
     * Owning control type; its getValue is the string kept in the page cache as the upload source,
     * for example FieldType.Image gives "image".
     */
    private FieldType fieldType;
    private String fieldKey;
    private Date createTime;
    private String createUserId;
    private Date modifyTime;
    private String billno;
    private String client;
    /**
     * Starts false, unlike the visibility flags that follow, so a mapping is written only when a
     * caller sets it.
     */
    private boolean writeMapping;
    /**
     * The six flags from here to visiableDelete all start true, so an attachment stays shown and
     * usable unless beforeSendData of the manager service switches one off; the misspelt
     * "visiable" names are the accessor names callers use.
     */
    private boolean visible = true;
    private boolean enable = true;
    private boolean visiablePreview = true;
    private boolean visiableDownload = true;
    private boolean visiableRename = true;
    private boolean visiableDelete = true;
    /**
     * Null by default rather than an empty list, so readers must treat null as no hidden buttons.
     */
    private List<String> hiddenBtn;

    public AttachmentType getAttSourceType() {
        return attSourceType;
    }

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillEntryPkId() {
        return billEntryPkId;
    }

    public void setBillEntryPkId(String billEntryPkId) {
        this.billEntryPkId = billEntryPkId;
    }

    public Long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Long attPkId) {
        this.attPkId = attPkId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the primitive size, never null; 0 when the setter was not called.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public boolean isWriteMapping() {
        return writeMapping;
    }

    public void setWriteMapping(boolean writeMapping) {
        this.writeMapping = writeMapping;
    }

    /**
     * Defaults to true until the manager service or a caller sets it false.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isVisiablePreview() {
        return visiablePreview;
    }

    public void setVisiablePreview(boolean visiablePreview) {
        this.visiablePreview = visiablePreview;
    }

    public boolean isVisiableDownload() {
        return visiableDownload;
    }

    public void setVisiableDownload(boolean visiableDownload) {
        this.visiableDownload = visiableDownload;
    }

    public boolean isVisiableRename() {
        return visiableRename;
    }

    public void setVisiableRename(boolean visiableRename) {
        this.visiableRename = visiableRename;
    }

    public boolean isVisiableDelete() {
        return visiableDelete;
    }

    public void setVisiableDelete(boolean visiableDelete) {
        this.visiableDelete = visiableDelete;
    }

    public List<String> getHiddenBtn() {
        return hiddenBtn;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getHiddenBtn.
     */
    public void setHiddenBtn(List<String> hiddenBtn) {
        this.hiddenBtn = hiddenBtn;
    }
}
