/* Encryption config of one attachment control kind: whether files are encrypted and when to ask. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class AttachmentEncryptConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean fileEncrypt;
    private Lifecycle lifecycle;

    public Boolean getFileEncrypt() {
        return fileEncrypt;
    }

    public void setFileEncrypt(Boolean fileEncrypt) {
        this.fileEncrypt = fileEncrypt;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
