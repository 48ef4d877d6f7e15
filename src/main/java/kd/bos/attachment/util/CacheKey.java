/*
 * Immutable key of a per-row, per-field client view-state slot. Its JSON form (one distinct string
 * per parent row, row, field, page and suffix) is the view-state key.
 */
package kd.bos.attachment.util;

public final class CacheKey {

    private final int parentIndex;
    private final int rowIndex;
    private final String fieldKey;
    private final String pageId;
    private final String suffix;

    public CacheKey(int parentIndex, int rowIndex, String fieldKey, String pageId, String suffix) {
        this.parentIndex = parentIndex;
        this.rowIndex = rowIndex;
        this.fieldKey = fieldKey;
        this.pageId = pageId;
        this.suffix = suffix;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSuffix() {
        return suffix;
    }
}
