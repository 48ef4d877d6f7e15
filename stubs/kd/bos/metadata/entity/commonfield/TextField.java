/* Stand-in for the host's designer text field: runtime property TextProp. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {

    @Override
    protected TextProp createDynamicProperty() {
        return new TextProp();
    }
}
