/*
 * Stand-in for the host's designer multi-select base-data field: runtime property MulBasedataProp,
 * a collection whose rows hold a long pk (FPKID) and the reference "fbasedataid" to the entity whose
 * metadata id is baseEntityId; the rows are kept in the field's own table (tableName).
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<MulBasedataProp> {
    private String tableName;
    private String baseEntityId;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected MulBasedataProp createDynamicProperty() {
        DynamicObjectType itemType = new DynamicObjectType(getKey());
        itemType.setAlias(tableName);
        LongProp pk = new LongProp();
        pk.setName("FPKID");
        pk.setAlias("fpkid");
        pk.setPrimaryKey(true);
        itemType.addProperty(pk);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setAlias("fbasedataid");
        String number = MetadataDao.getEntityNumberById(getBaseEntityId());
        ref.setBaseEntityId(number == null ? getBaseEntityId() : number);
        itemType.addProperty(ref);
        return new MulBasedataProp(getKey(), itemType);
    }

    @Override
    protected void setDynamicProperty(MulBasedataProp prop) {
        super.setDynamicProperty(prop);
        prop.setAlias(tableName);
    }

    @Override
    protected FieldEdit createServerEditor() {
        return new MulBasedataEdit();
    }
}
