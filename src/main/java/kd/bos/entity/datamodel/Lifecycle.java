/* Life-cycle switches of the client's attachment encryption config: ask before a download. */
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class Lifecycle implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean beforeDownload;

    public Boolean getBeforeDownload() {
        return beforeDownload;
    }

    public void setBeforeDownload(Boolean beforeDownload) {
        this.beforeDownload = beforeDownload;
    }
}
