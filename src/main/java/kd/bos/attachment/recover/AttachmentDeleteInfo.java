/*
 * Snapshot of one deleted attachment row, kept as JSON in a bos_backup_data_record so the row,
 * its bos_svc_attachment row (attachManageInfo) and its file (backupPath) can be restored. The
 * panel and field variants extend it with their own columns.
 */
package kd.bos.attachment.recover;

import java.io.Serializable;

import kd.bos.attachment.manage.AttachInfo;

/**
 * Every field has a plain getter and setter, and none of them checks or converts a value, so
 * whatever is set is read back unchanged, in this class and in its subclasses.
 */
public class AttachmentDeleteInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps already-serialized snapshots readable. Changing it makes Java
     * deserialization of older instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6042512297853214529L;

    /**
     * The id is a primitive long, so an unset id reads as 0 rather than null, unlike the Long id
     * of AttachInfo.
     */
    private long id;
    private String name;
    /**
     * A primitive long, so it is 0 when no size was recorded.
     */
    private long size;
    private String uid;
    private String path;
    private String type;
    private String description;
    private String pageId;
    /**
     * sort, source and dragSeq are primitive ints, so each defaults to 0 when the snapshot never
     * set it.
     */
    private int sort;
    private int source;
    private int dragSeq;
    private String entityNumber;
    /**
     * The bill key is held as text, not as a number.
     */
    private String billPkId;
    private String backupPath;
    /**
     * AttachInfo is Serializable itself, which Java serialization of this class requires. The
     * getter returns the held instance, so changes made through it alter the snapshot.
     */
    private AttachInfo attachManageInfo;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getDragSeq() {
        return dragSeq;
    }

    public void setDragSeq(int dragSeq) {
        this.dragSeq = dragSeq;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public AttachInfo getAttachManageInfo() {
        return attachManageInfo;
    }

    public void setAttachManageInfo(AttachInfo attachManageInfo) {
        this.attachManageInfo = attachManageInfo;
    }
}
