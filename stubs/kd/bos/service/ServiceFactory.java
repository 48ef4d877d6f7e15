/*
 * Stand-in for the host's service registry: services by name or by interface. The host may
 * register its own; the defaults are the attachment manager service ("IAttachmentManagerService"),
 * the attachment settings service and the text-direction service.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.service.attachment.DefaultAttachmentManagerService;
import kd.bos.service.attachment.DefaultAttachmentService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("IAttachmentManagerService", new DefaultAttachmentManagerService());
        register(IAttachmentService.class, new DefaultAttachmentService());
        register(IInteService.class, (IInteService) lang -> lang != null && lang.startsWith("ar") ? "rtl" : "ltr");
    }

    /** By the given name, or else by the simple name of a service registered by interface. */
    public static Object getService(String name) {
        Object service = SERVICES.get(name);
        if (service == null) {
            for (Map.Entry<String, Object> e : SERVICES.entrySet()) {
                if (e.getKey().endsWith("." + name)) {
                    return e.getValue();
                }
            }
        }
        return service;
    }

    /** By the interface, or else by its simple name. */
    public static <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type.getName());
        return type.cast(service != null ? service : SERVICES.get(type.getSimpleName()));
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type.getName(), service);
    }
}
