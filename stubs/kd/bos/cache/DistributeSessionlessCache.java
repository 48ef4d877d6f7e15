/* Stand-in for the host's distributed cache: string values with an optional time-out in seconds. */
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);
}
