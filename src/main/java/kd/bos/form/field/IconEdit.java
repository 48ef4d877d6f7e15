/* Server editor of an icon field: its value is the icon key or url. */
package kd.bos.form.field;

public class IconEdit extends FieldEdit {
}
