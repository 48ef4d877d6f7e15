/*
 * Stand-in for the host's reference property: holds another DynamicObject and answers "<name>_id"
 * with its primary key. loadReference lets a subclass fetch the referenced row by id.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObject loadReference(Object id) {
        return null;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
