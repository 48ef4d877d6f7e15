/*
 * Serializable record of one link between an entry attachment field and an attachment. It holds a
 * long row id, the bill's primary key kept as a String, and the attachment id, all read and
 * written through plain accessors.
 */
package kd.bos.servicehelper.attachment;

import java.io.Serializable;

/**
 * 存储单据体附件字段关联附件
 */
public class AttachmentPropTableData implements Serializable {

    private static final long serialVersionUID = 4871405408404501344L;

    /**
     * 数据id
     */
    private long id;

    private String billPkId;

    /**
     * 附件id
     */
    private long attachmentId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }
}
