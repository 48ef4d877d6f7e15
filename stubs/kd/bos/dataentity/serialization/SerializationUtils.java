/*
 * Stand-in for the host's JSON serializer; hands on to fastjson, so numbers that fit an int come
 * back as Integer and maps and lists are mutable.
 */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<?> clazz) {
        return (List<T>) JSON.parseArray(json, clazz);
    }
}
