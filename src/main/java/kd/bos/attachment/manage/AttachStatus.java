/*
 * Enable state of a bos_svc_attachment row; the code is what the "enable" field stores.
 */
package kd.bos.attachment.manage;

public enum AttachStatus {
    UNUSABLE(0),
    USABLE(1);

    private final int code;

    AttachStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
