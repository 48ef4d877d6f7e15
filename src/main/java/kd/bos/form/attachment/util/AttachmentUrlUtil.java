/*
 * Url helpers for attachment files. Guest-signed urls carry a token ("&kdedcba=<token>" for file
 * urls) registered in the distributed cache region GUEST_TOKEN_REGION with the signed url, the
 * allowed number of uses and, for one-time urls, the bill it is bound to; the entry expires with
 * the token. A url that already carries the parameter is not signed again. bindEntityNumber tags
 * a picture value with its owning entity number (encoded as a whole) and decryptPath undoes it.
 * Blank input comes back unchanged.
 */
package kd.bos.form.attachment.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class AttachmentUrlUtil {

    public static final String GUEST_TOKEN_REGION = "attachment_guest_token";

    private static final String FILE_GUEST_PARAM = "kdedcba";
    private static final int FILE_URL_USES = 100;
    private static final int FILE_URL_EXPIRE_SECONDS = 3600;
    private static final int DISPOSABLE_URL_EXPIRE_SECONDS = 300;
    private static final String BIND_PREFIX = "kdbind_";

    private static DistributeSessionlessCache tokenCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(GUEST_TOKEN_REGION,
                new DistributeCacheHAPolicy(true, true));
    }

    private static boolean hasParam(String url, String paramKey) {
        return url.contains("?" + paramKey + "=") || url.contains("&" + paramKey + "=");
    }

    private static String sign(String url, String paramKey, int allowUseTimes, int expireTime, String entityNumber,
                               Object billPkId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> pass = new HashMap<>();
        pass.put("url", url);
        pass.put("allowUseTimes", allowUseTimes);
        pass.put("entityNumber", entityNumber);
        pass.put("billPkId", billPkId == null ? null : String.valueOf(billPkId));
        if (expireTime > 0) {
            tokenCache().put(token, SerializationUtils.toJsonString(pass), expireTime);
        } else {
            tokenCache().put(token, SerializationUtils.toJsonString(pass));
        }
        return url + (url.contains("?") ? "&" : "?") + paramKey + "=" + token;
    }

    public static String appendSecureGuestParam(String url, String paramKey, int allowUseTimes, int expireTime) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(paramKey) || hasParam(url, paramKey)) {
            return url;
        }
        return sign(url, paramKey, allowUseTimes, expireTime, null, null);
    }

    public static String appendFileUrlSecureGuestParam(String url) {
        if (StringUtils.isBlank(url) || hasParam(url, "kd_auth_code")) {
            return url;
        }
        return appendSecureGuestParam(url, FILE_GUEST_PARAM, FILE_URL_USES, FILE_URL_EXPIRE_SECONDS);
    }

    /** A url good for one use, bound to the bill (entity number and pk) it is downloaded from. */
    public static String generateDisposableUrl(String url, String entityNumber, Object billPkId) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String plain = clearUrlParam(clearUrlParam(url, FILE_GUEST_PARAM), "kd_auth_code");
        return sign(plain, FILE_GUEST_PARAM, 1, DISPOSABLE_URL_EXPIRE_SECONDS, entityNumber, billPkId);
    }

    /** The url without the query parameter paramKey; the other parameters keep their order. */
    public static String clearUrlParam(String url, String paramKey) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(paramKey) || url.indexOf('?') < 0) {
            return url;
        }
        int q = url.indexOf('?');
        StringBuilder query = new StringBuilder();
        for (String part : url.substring(q + 1).split("&")) {
            if (!part.isEmpty() && !paramKey.equals(part.split("=", 2)[0])) {
                query.append(query.length() == 0 ? "" : "&").append(part);
            }
        }
        return url.substring(0, q) + (query.length() == 0 ? "" : "?" + query);
    }

    /**
     * Tags a value with its entity number: "kdbind_" + base64url(value + "&entityNum=" + number).
     * decryptPath gives back value + "&entityNum=" + number.
     */
    public static String bindEntityNumber(String url, String entityNumber) {
        if (StringUtils.isBlank(url) || StringUtils.isBlank(entityNumber) || url.startsWith(BIND_PREFIX)) {
            return url;
        }
        String bound = url + "&entityNum=" + URLEncoder.encode(entityNumber, StandardCharsets.UTF_8);
        return BIND_PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bound.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptPath(String path) {
        if (StringUtils.isBlank(path) || !path.startsWith(BIND_PREFIX)) {
            return path;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(path.substring(BIND_PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return path;
        }
    }
}
