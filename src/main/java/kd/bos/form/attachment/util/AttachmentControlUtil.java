/*
 * Static pass-through to AttachmentUrlUtil. Each method forwards its arguments unchanged, returns
 * that class's result and holds no state. The two signing helpers are deprecated, while the two
 * parameter helpers are not.
 */
package kd.bos.form.attachment.util;

import kd.sdk.annotation.SdkDeprecated;

@Deprecated
@SdkDeprecated
public class AttachmentControlUtil {

    @Deprecated
    @SdkDeprecated
    public static String generateDisposableUrl(String url, String entityNumber, Object billPkId) {
        return AttachmentUrlUtil.generateDisposableUrl(url,entityNumber,billPkId);
    }

    @Deprecated
    @SdkDeprecated
    public static String appendSecureGuestParam(String url, String paramKey, int allowUseTimes, int expireTime) {
        return AttachmentUrlUtil.appendSecureGuestParam(url,paramKey,allowUseTimes,expireTime);
    }

    public static String appendFileUrlSecureGuestParam(String url) {
        return AttachmentUrlUtil.appendFileUrlSecureGuestParam(url);
    }

    public static String clearUrlParam(String url, String paramKey) {
        return AttachmentUrlUtil.clearUrlParam(url,paramKey);
    }
}
