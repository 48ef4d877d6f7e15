/* Page config action sent to the client: the encryption configs and the page they apply to. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class AttachEncrypt implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pageId;
    private AttachEncryptConfirm config;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public AttachEncryptConfirm getConfig() {
        return config;
    }

    public void setConfig(AttachEncryptConfirm config) {
        this.config = config;
    }
}
