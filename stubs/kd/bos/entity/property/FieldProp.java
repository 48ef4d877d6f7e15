/*
 * Stand-in for the host's scalar field property: compare group, list column, entity tree node and
 * an optional default value applied to new rows.
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private static final long serialVersionUID = 1L;
    protected String compareGroupID = "0";
    private Object defValue;
    private int features = PropertyFeatures.DEFAULT;

    public FieldProp() {
    }

    @Override
    public Object getDefValue() {
        return defValue;
    }

    @Override
    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public int getFeatures() {
        return features;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public String getCompareGroupID() {
        return compareGroupID;
    }

    public boolean isAnalysisField() {
        return true;
    }

    public int getDbType() {
        return java.sql.Types.VARCHAR;
    }

    public AbstractColumnDesc getListColumnDesc(ListField col) {
        return new ColumnDesc(col.getKey(), this, col.getFieldProp());
    }

    public Map<String, Object> createEntityTreeNode(EntityTreeNode parentNode) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("Id", getName());
        col.put("Key", getName());
        col.put("Type", "ListColumnAp");
        col.put("ParentId", parentNode == null ? null : parentNode.getId());
        return col;
    }
}
