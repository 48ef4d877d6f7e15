/*
 * Snapshot of one deleted bd_attachment row (attachment field) with the relation rows that tied
 * it to the bill, the relation table's name and the bill column (FID, FENTRYID or FDETAILID).
 */
package kd.bos.attachment.recover;

import java.io.Serializable;
import java.util.List;

import kd.bos.servicehelper.attachment.AttachmentPropTableData;

/**
 * Inherits every column of AttachmentDeleteInfo, so one snapshot carries both the common row data
 * and the field-specific columns declared below.
 */
public class AttachmentPropDeleteInfo extends AttachmentDeleteInfo implements Serializable {

    /**
     * The subclass keeps its own serialVersionUID, separate from the parent's; changing it breaks
     * deserialization of snapshots already written.
     */
    private static final long serialVersionUID = -1596409731432285113L;

    private String number;
    private String previewUrl;
    private String status;
    /**
     * The getter returns this list itself, not a copy, so edits made through it change the
     * snapshot. For Java serialization to succeed, the list and its AttachmentPropTableData
     * elements must be serializable.
     */
    private List<AttachmentPropTableData> tableDataList;
    /**
     * Holds one of the column names FID, FENTRYID or FDETAILID and is paired with tableName below.
     */
    private String billFieldName;
    private String tableName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<AttachmentPropTableData> getTableDataList() {
        return tableDataList;
    }

    public void setTableDataList(List<AttachmentPropTableData> tableDataList) {
        this.tableDataList = tableDataList;
    }

    public String getBillFieldName() {
        return billFieldName;
    }

    public void setBillFieldName(String billFieldName) {
        this.billFieldName = billFieldName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
