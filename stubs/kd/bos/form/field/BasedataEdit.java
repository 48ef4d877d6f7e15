/* Stand-in for the host's base-data field editor. */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
