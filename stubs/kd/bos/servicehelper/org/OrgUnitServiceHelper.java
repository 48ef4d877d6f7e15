/* Stand-in for the host's organisation service: the root organisation's id, settable by the host. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static volatile long rootOrgId = 100000L;

    public static long getRootOrgId() {
        return rootOrgId;
    }

    public static void setRootOrgId(long id) {
        rootOrgId = id;
    }
}
