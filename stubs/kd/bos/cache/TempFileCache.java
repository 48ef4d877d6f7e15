/*
 * Stand-in for the host's temporary-file cache: uploaded bytes kept in memory under a URL of the
 * form "<base>/tempfile/download.do?configKey=tempfile&id=tempfile-<uuid>".
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    private static String idOf(String url) {
        int i = url == null ? -1 : url.lastIndexOf("id=");
        if (i < 0) {
            return url;
        }
        String id = url.substring(i + 3);
        int end = id.indexOf('&');
        return end < 0 ? id : id.substring(0, end);
    }

    /**
     * The time-out is ignored in this stub, so files stay until removed, unlike the host's cache,
     * where they expire after it.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID().toString().replace("-", "");
        files.put(id, data);
        names.put(id, name);
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=tempfile&id=" + id;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        return saveAsUrl(name, in.readAllBytes(), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(idOf(url));
        if (data == null) {
            throw new IllegalStateException("temporary file not found: " + url);
        }
        return new ByteArrayInputStream(data);
    }

    public boolean exists(String url) {
        return files.containsKey(idOf(url));
    }

    public String getName(String url) {
        return names.get(idOf(url));
    }

    public void remove(String url) {
        files.remove(idOf(url));
        names.remove(idOf(url));
    }
}
