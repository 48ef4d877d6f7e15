/*
 * Stand-in for the host's URL service. The base address comes from the system property
 * "kd.domain.url" (default http://localhost:8080).
 */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        String base = System.getProperty("kd.domain.url", "http://localhost:8080");
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return getAttachmentDownloadUrl(path);
    }
}
