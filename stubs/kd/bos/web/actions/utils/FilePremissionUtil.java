/*
 * Stand-in for the host's attachment permission checks. Every permission item is granted unless
 * the host denied it (deny); when a denied check is asked to show a message, a tip is shown on the
 * view. allPermissionQuery caches the answers per operation in the page cache
 * ("attachmentPermission") and sends them to the control on the client.
 */
package kd.bos.web.actions.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class FilePremissionUtil {
    /** Permission item -> operation. */
    private static final Map<String, String> ITEMS = new LinkedHashMap<>();
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    static {
        ITEMS.put("2NJ5SR4NUEJ=", "upload");
        ITEMS.put("2NJ5YJOIS+MJ", "remove");
        ITEMS.put("2NJ5ZK67OB2T", "mark");
        ITEMS.put("2NJ5W8AA040D", "rename");
        ITEMS.put("2NJ5VA7D2ONF", "preview");
        ITEMS.put("2NJ5XVVCMBCL", "download");
        ITEMS.put("2NJ6+I0X0CJ8", "view");
    }

    public static void deny(String permItem) {
        DENIED.add(permItem);
    }

    public static void grantAll() {
        DENIED.clear();
    }

    private static boolean check(String permItem, IFormView view, boolean showMsg) {
        boolean granted = !DENIED.contains(permItem);
        if (!granted && showMsg && view != null) {
            view.showTipNotification("No permission to " + ITEMS.getOrDefault(permItem, permItem) + " the attachment.");
        }
        return granted;
    }

    public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItem,
                                                    IFormView view, boolean showMsg) {
        return check(permItem, view, showMsg);
    }

    public static boolean hasAttachmentOpPermission(String appId, String entityNum, Object billPkId, String permItem,
                                                    IFormView view, boolean showMsg, String controlKey, IClientViewProxy proxy) {
        return check(permItem, view, showMsg);
    }

    public static boolean hasAttachmentOpPermission(String entityNum, String permItem, IFormView view, boolean showMsg,
                                                    String controlKey, IClientViewProxy proxy) {
        return check(permItem, view, showMsg);
    }

    /** Per-file check: no message. */
    public static boolean hasAttachmentOpPermission(String entityNum, String permItem, IFormView view, String controlKey,
                                                    String path) {
        return check(permItem, view, false);
    }

    public static void allPermissionQuery(IPageCache pageCache, String controlKey, long currUserId, String entityNum,
                                          IClientViewProxy proxy, IFormView view) {
        Map<String, Object> permissions = new LinkedHashMap<>();
        for (Map.Entry<String, String> item : ITEMS.entrySet()) {
            permissions.put(item.getValue(), !DENIED.contains(item.getKey()));
        }
        pageCache.put("attachmentPermission", SerializationUtils.toJsonString(permissions));
        proxy.invokeControlMethod(controlKey, "setAttachmentPermission", permissions);
    }
}
