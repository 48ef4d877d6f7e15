/* Stand-in for the host's designer entry: rows under the bill (or, for a sub-entry, under an entry row, parentId). */
package kd.bos.metadata.entity;

import kd.bos.entity.EntryType;

public class EntryEntity extends EntityItem<EntryType> {
}
