/*
 * Stand-in for the host's designer base-data field: runtime property BasedataProp referencing the
 * entity whose metadata id is baseEntityId (turned into the entity number through MetadataDao).
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected BasedataProp createDynamicProperty() {
        return new BasedataProp();
    }

    @Override
    protected void setDynamicProperty(BasedataProp prop) {
        super.setDynamicProperty(prop);
        String id = getBaseEntityId();
        if (StringUtils.isNotBlank(id)) {
            String number = MetadataDao.getEntityNumberById(id);
            if (number == null) {
                number = MetadataDao.getNumberById(id);
            }
            // An id no metadata knows is taken to be the entity number itself.
            prop.setBaseEntityId(number == null ? id : number);
        }
    }

    @Override
    protected FieldEdit createServerEditor() {
        return new BasedataEdit();
    }
}
