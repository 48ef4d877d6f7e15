/*
 * Result of looking up (or removing) a stored file: how many rows share the file, the resolved
 * storage path and the bos_svc_attachment row found, or null when there is none.
 */
package kd.bos.attachment.manage;

import java.io.Serializable;

public class AttachIdentify implements Serializable {

    private static final long serialVersionUID = -5412398754130929141L;

    private int count = 1;
    private String path;
    private AttachInfo attachInfo;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public AttachInfo getAttachInfo() {
        return attachInfo;
    }

    public void setAttachInfo(AttachInfo attachInfo) {
        this.attachInfo = attachInfo;
    }
}
