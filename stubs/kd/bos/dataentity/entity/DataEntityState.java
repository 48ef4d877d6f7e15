/* Stand-in for the host's per-entity state: loaded-from-database flag, change flags, instance id. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final AtomicLong INSTANCE_IDS = new AtomicLong(1);
    private final long instanceId = INSTANCE_IDS.getAndIncrement();
    private boolean fromDatabase;
    private boolean bizChanged;
    private boolean removedItems;
    private final Set<Integer> changedOrdinals = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public boolean isBizChanged() {
        return bizChanged || !changedOrdinals.isEmpty();
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
        if (!bizChanged) {
            changedOrdinals.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            changedOrdinals.add(ordinal);
        } else {
            changedOrdinals.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return changedOrdinals.contains(ordinal);
    }

    public boolean isRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }
}
