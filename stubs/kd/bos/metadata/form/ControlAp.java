/*
 * Stand-in for the host's designer control (Ap): id, key and name of one control of a form.
 * createControl gives its client map; buildRuntimeControl turns it into the runtime control through
 * createRuntimeControl and gives that control the Ap's key.
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    protected FormMetadata formMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public FormMetadata getFormMetadata() {
        return formMetadata;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        return control;
    }

    protected T createRuntimeControl() {
        return null;
    }

    public T buildRuntimeControl() {
        T control = createRuntimeControl();
        if (control instanceof Control) {
            ((Control) control).setKey(getKey());
        }
        return control;
    }
}
