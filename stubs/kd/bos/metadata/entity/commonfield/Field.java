/*
 * Stand-in for the host's designer field: turns the designer settings into the runtime property
 * (buildDynamicProperty = createDynamicProperty + setDynamicProperty) and the server editor
 * (buildServerEditor = createServerEditor + setServerEditorProperties), and gives the client editor
 * and entity tree node maps.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.PropertyFeatures;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T> extends EntityItem<T> {
    protected int defValueType;
    protected EntityMetadata entityMetadata;
    private final FieldFeatures features = new FieldFeatures();
    private Object defValue;
    private String lock;

    public FieldFeatures getFeatures() {
        return features;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public int getDefValueType() {
        return defValueType;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getFieldDBType() {
        return java.sql.Types.VARCHAR;
    }

    public int getFieldLen() {
        return 0;
    }

    protected abstract T createDynamicProperty();

    protected void setDynamicProperty(T prop) {
        if (prop instanceof DynamicProperty) {
            ((DynamicProperty) prop).setName(getKey());
            ((DynamicProperty) prop).setDisplayName(getName() == null ? getKey() : getName().getLocaleValue());
        }
        if (prop instanceof FieldProp) {
            int all = PropertyFeatures.DEFAULT;
            ((FieldProp) prop).setFeatures(features.isCopyable() ? all : all & ~PropertyFeatures.COPYABLE);
        }
        FieldDefValue defaultValue = buildFieldDefValue();
        if (defaultValue != null && prop instanceof IFieldHandle) {
            ((IFieldHandle) prop).setDefValue(defaultValue.getValue());
        }
    }

    protected FieldDefValue buildFieldDefValue() {
        return defValue == null ? null : new FieldDefValue(defValue);
    }

    /** The runtime property of this field. */
    public T buildDynamicProperty() {
        T prop = createDynamicProperty();
        setDynamicProperty(prop);
        return prop;
    }

    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("id", getId());
        editor.put("key", getKey());
        editor.put("type", getClass().getSimpleName().replaceFirst("Field$", "").toLowerCase());
        return editor;
    }

    protected FieldEdit createServerEditor() {
        return new FieldEdit();
    }

    protected void setServerEditorProperties(FieldEdit editor) {
        editor.setKey(getKey());
        editor.setFieldKey(getKey());
    }

    /** The server editor of this field. */
    public FieldEdit buildServerEditor() {
        FieldEdit editor = createServerEditor();
        setServerEditorProperties(editor);
        return editor;
    }

    public Map<String, Object> createEntityTreeNode() {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("Id", getId());
        node.put("Key", getKey());
        node.put("Name", getName());
        node.put("ParentId", getParentId());
        return node;
    }
}
