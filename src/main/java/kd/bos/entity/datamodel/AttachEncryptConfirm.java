/* Encryption configs of the attachment panel and the attachment field of a page. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

/**
 * Holds one config per control kind; neither is required, and either stays null until it is set.
 */
public class AttachEncryptConfirm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The config for the attachment panel; the field below holds the one for the attachment field.
     */
    private AttachmentEncryptConfig attachmentpanel;
    private AttachmentEncryptConfig attachmentfield;

    public AttachmentEncryptConfig getAttachmentpanel() {
        return attachmentpanel;
    }

    public void setAttachmentpanel(AttachmentEncryptConfig attachmentpanel) {
        this.attachmentpanel = attachmentpanel;
    }

    public AttachmentEncryptConfig getAttachmentfield() {
        return attachmentfield;
    }

    public void setAttachmentfield(AttachmentEncryptConfig attachmentfield) {
        this.attachmentfield = attachmentfield;
    }
}
