/*
 * Stand-in for the host's registry of entity item (property) types: classes by full name, simple
 * name and @DataEntityTypeAttribute name. The first lookup loads the module's registry
 * kd.svc.EntityItemTypes, when present, so that its types are registered.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

public class EntityItemTypes {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static volatile boolean moduleTypesLoaded;

    public static void register(Class<?> type) {
        TYPES.put(type.getName(), type);
        TYPES.put(type.getSimpleName(), type);
        DataEntityTypeAttribute attribute = type.getAnnotation(DataEntityTypeAttribute.class);
        if (attribute != null && !attribute.name().isEmpty()) {
            TYPES.put(attribute.name(), type);
        }
    }

    public static Class<?> getType(String name) {
        if (!moduleTypesLoaded) {
            moduleTypesLoaded = true;
            try {
                Class.forName("kd.svc.EntityItemTypes", true, EntityItemTypes.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // no module registry on the class path
            }
        }
        return TYPES.get(name);
    }
}
