/* Stand-in for the host's designer sub-entry: rows under the rows of the entry named by parentId. */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
