/*
 * Holds the panel-only values of a deleted panel attachment (bill status, the front-end local id
 * and the panel control key) next to the inherited attachment data. The whole object is serialized
 * into a backup record and read back to rebuild the row.
 */
package kd.bos.attachment.recover;

import java.io.Serializable;

/**
 * 附件面板删除时的依赖信息
 */
public class AttachmentPanelDeleteInfo extends AttachmentDeleteInfo implements Serializable {

    private static final long serialVersionUID = -3865906196986242223L;

    /**
     * Copied from the fbillstatus column when the delete info is built, and written back unchanged
     * on recovery.
     */
    private String billStatus;

    /**
     * 前端设置的附件立标识
     */
    private String localId;

    /**
     * 附件面板控件标识
     */
    private String key;

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
