/* Stand-in for the host's page cache: string values kept per page; get returns null when absent. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
