/* Stand-in for the host's designer user field: a base-data field whose runtime property is UserProp (bos_user). */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.UserProp;

public class UserField extends BasedataField {

    @Override
    protected BasedataProp createDynamicProperty() {
        return new UserProp();
    }
}
