/*
 * What to restore from the attachment backups: the bill entity number, the bill and entry pks
 * (matched against the records' billpkid) and the ids of the field (prop) and panel attachments.
 */
package kd.bos.mservice.attachment;

import java.io.Serializable;
import java.util.List;

public class AttachmentRecoverParam implements Serializable {

    private static final long serialVersionUID = -2235089043781154387L;

    private String entityNumber;
    private List<Object> billPkIds;
    private List<Object> entryPkIds;
    private List<Long> attachmentPropIds;
    private List<Long> attachmentPanelIds;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Object> getBillPkIds() {
        return billPkIds;
    }

    public void setBillPkIds(List<Object> billPkIds) {
        this.billPkIds = billPkIds;
    }

    public List<Object> getEntryPkIds() {
        return entryPkIds;
    }

    public void setEntryPkIds(List<Object> entryPkIds) {
        this.entryPkIds = entryPkIds;
    }

    public List<Long> getAttachmentPropIds() {
        return attachmentPropIds;
    }

    public void setAttachmentPropIds(List<Long> attachmentPropIds) {
        this.attachmentPropIds = attachmentPropIds;
    }

    public List<Long> getAttachmentPanelIds() {
        return attachmentPanelIds;
    }

    public void setAttachmentPanelIds(List<Long> attachmentPanelIds) {
        this.attachmentPanelIds = attachmentPanelIds;
    }
}
