/*
 * One extra button shown on each attachment of a panel or field. The client sends its key back as
 * "operaKey" when the button is clicked.
 */
package kd.bos.form.control;

import java.io.Serializable;

public class AttachBtnOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String text;

    public AttachBtnOption() {
    }

    public AttachBtnOption(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
