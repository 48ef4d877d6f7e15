/*
 * Stand-in for the host's form metadata: the form's controls (Aps), its entity metadata, its
 * plug-in class names and its app. Adding an Ap ties it to this form.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();
    private EntityMetadata entityMetadata;
    private String appId;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void addItem(ControlAp<?> ap) {
        ap.formMetadata = this;
        items.add(ap);
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** Class names of the form plug-ins, in the order they run. */
    public List<String> getPlugins() {
        return plugins;
    }

    public void addPlugin(String className) {
        plugins.add(className);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
