/*
 * Type of the control that owns an attachment; the value is what the page cache stores as the
 * upload source.
 */
package kd.bos.mservice.attachment;

public enum FieldType {
    AttachmentPanel("attachmentpanel"),
    AttachmentEdit("attachmentedit"),
    Image("image");

    private final String value;

    FieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
