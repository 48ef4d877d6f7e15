/*
 * Settings of an extension file service that sits beside the attachment file service. Both are
 * read from system properties: "attachment.upload.domain.url" (the address the client uploads
 * to) and "attachment.extension.download.url" (the download address mobile clients use, given
 * the stored file's path as the "path" parameter). Without them the defaults apply.
 */
package kd.bos.attachment.extend.service;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.UrlUtil;

public class FileServiceExtensionUtil {

    /** The configured upload domain, or "" for the default one. */
    public static String getUploadDomainUrl() {
        return System.getProperty("attachment.upload.domain.url", "").trim();
    }

    /** The mobile download url of a file url; unchanged when no extension service is configured. */
    public static String getDownloadUrl(String url) {
        String base = System.getProperty("attachment.extension.download.url", "").trim();
        if (base.isEmpty() || StringUtils.isBlank(url)) {
            return url;
        }
        String path = UrlUtil.getParam(url, "path");
        if (StringUtils.isEmpty(path)) {
            return url;
        }
        return base + (base.contains("?") ? "&" : "?") + "path=" + path;
    }
}
