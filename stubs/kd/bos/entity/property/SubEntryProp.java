/* Stand-in for the host's sub-entry property: rows nested under an entry row. */
package kd.bos.entity.property;

import kd.bos.entity.SubEntryType;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;

    public SubEntryProp(String name, SubEntryType itemType) {
        super(name, itemType);
    }
}
