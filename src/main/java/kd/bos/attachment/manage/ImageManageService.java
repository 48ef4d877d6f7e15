/*
 * File-row service for images. Image references often arrive as full URLs
 * (".../download.do?path=%2Ftenant%2F...") or with doubled leading slashes, so handlePath first
 * takes the decoded "path" parameter and collapses leading "//" before the usual number handling.
 */
package kd.bos.attachment.manage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

public class ImageManageService extends AttachManageService {

    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&]*)");

    @Override
    protected String handlePath(String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        Matcher matcher = PATH_PARAM.matcher(path);
        if (matcher.find()) {
            path = matcher.group(1);
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                log.error(ex);
            }
        }
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return super.handlePath(path);
    }
}
