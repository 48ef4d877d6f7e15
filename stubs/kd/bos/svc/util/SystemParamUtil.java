/* Stand-in for the host's bill-parameter reader: parameters per entity number from a store the host fills. */
package kd.bos.svc.util;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamUtil {
    private static final Map<String, Object> BILL = new ConcurrentHashMap<>();

    public static Optional<Object> getBillParam(String entityNumber, String key) {
        return Optional.ofNullable(BILL.get(entityNumber + "/" + key));
    }

    /** Sets (or, with null, removes) a bill parameter. */
    public static void setBillParam(String entityNumber, String key, Object value) {
        if (value == null) {
            BILL.remove(entityNumber + "/" + key);
        } else {
            BILL.put(entityNumber + "/" + key, value);
        }
    }
}
