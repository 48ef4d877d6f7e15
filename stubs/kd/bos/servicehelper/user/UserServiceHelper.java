/* Stand-in for the host's user service: the bos_user row of the request's current user, or null. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static DynamicObject getCurrentUser(String selectProperties) {
        return BusinessDataServiceHelper.loadSingle("bos_user",
                new QFilter("id", "=", RequestContext.get().getCurrUserId()).toArray());
    }
}
