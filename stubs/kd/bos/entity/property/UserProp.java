/* Stand-in for the host's user field: a base-data reference to bos_user. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public UserProp() {
        setBaseEntityId("bos_user");
    }
}
