/* Stand-in for the host's distinct-rows option of a data-set query. */
package kd.bos.orm.query;

public class WithEntityEntryDistinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
