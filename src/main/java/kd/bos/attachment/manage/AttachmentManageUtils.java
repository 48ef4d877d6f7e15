/*
 * Tells a storage path ("/tenant/account/.../file") from a file number (the hex of a row id).
 */
package kd.bos.attachment.manage;

import kd.bos.dataentity.utils.StringUtils;

public class AttachmentManageUtils {

    public static boolean isFilePath(String attachNo) {
        return StringUtils.isNotBlank(attachNo) && attachNo.contains("/");
    }
}
