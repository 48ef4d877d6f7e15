/* Watermark-free addresses of images: the image url with the "nowatermark=true" parameter. */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

public class ImageUrlUtil {

    private static final String NO_WATERMARK = "nowatermark=true";

    /** Same size and order as urls; blank entries stay as they are, a null list gives an empty one. */
    public static List<String> getImageFreeUrl(List<String> urls) {
        List<String> result = new ArrayList<>();
        if (urls == null) {
            return result;
        }
        for (String url : urls) {
            if (StringUtils.isBlank(url) || url.contains(NO_WATERMARK)) {
                result.add(url);
            } else {
                result.add(url + (url.contains("?") ? "&" : "?") + NO_WATERMARK);
            }
        }
        return result;
    }
}
