/*
 * Arguments passed to listeners before attachments are shown. The control key and row are fixed at
 * construction; the id list, count and size limits, extension, sort field and order, and the
 * duplicate-name check start with defaults that a listener may overwrite through setters before
 * the values are read back.
 */
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 查看附件事件入参
 *
 */
@SdkPublic
public class BeforeShowAttachmentsArgs {
	/**
	 * 控件Key
	 */
    private String controlKey;
    /**
     *  行索引
     */
    private int row;
    /**
     *  附件id数组
     */
    private List<Long> attachmentIds = new ArrayList<>(8);
    /**
     * 文件数量
     */
    private int maxAtmCount = 0;
    /**
     * 文件大小
     */
    private int maxAtmSize = 20;
    /**
     * 文件扩展名
     */
    private String extendName;
    /**
     * 排序字段
     */
    private String sortField = "uploadTime";
    /**
     * 排序方式
     */
    private String sortType = "ASC";
    /**
     * 编辑附件，是否校验同名称附件，默认不校验
     */
    private boolean checkDuplicateFileName = false;

    /**
     * Sets only the control key and row; every other field keeps its initializer: an empty id
     * list, count 0, size 20, no extension, sort by uploadTime in ASC order, duplicate-name check
     * off.
     */
    public BeforeShowAttachmentsArgs(String controlKey, int row) {
        this.controlKey = controlKey;
        this.row = row;
    }

    public String getControlKey() {
        return controlKey;
    }

    public int getRow() {
        return row;
    }

    /**
     * Returns the live list, which starts empty, so callers can add ids without calling
     * setAttachmentIds.
     */
    public List<Long> getAttachmentIds() {
        return attachmentIds;
    }

    /**
     * Replaces the whole list; passing null makes later getAttachmentIds calls return null instead
     * of an empty list.
     */
    public void setAttachmentIds(List<Long> attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public int getMaxAtmCount() {
        return maxAtmCount;
    }

    /**
     * Stored as given; no range check is made here.
     */
    public void setMaxAtmCount(int maxAtmCount) {
        this.maxAtmCount = maxAtmCount;
    }

    public int getMaxAtmSize() {
        return maxAtmSize;
    }

    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public String getSortField() {
        return sortField;
    }

    /**
     * Accepts any string; nothing here checks that the field exists.
     */
    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortType() {
        return sortType;
    }

    /**
     * Accepts any string; nothing here restricts it to ASC or another order.
     */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isCheckDuplicateFileName() {
        return checkDuplicateFileName;
    }

    public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
        this.checkDuplicateFileName = checkDuplicateFileName;
    }
}
