/* Server editor of an attachment count field: a plain integer field, locked in every state. */
package kd.bos.form.field;

public class AttachmentCountEdit extends FieldEdit {
}
