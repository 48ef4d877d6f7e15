/*
 * Where a stored file was registered from; the code goes into bos_svc_attachment.source.
 */
package kd.bos.service.attachment;

public enum FileSource {
    Unknown("0"),
    ATTACHMENT_FIELD("1"),
    ATTACHMENT_PANEL("2");

    private final String code;

    FileSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
