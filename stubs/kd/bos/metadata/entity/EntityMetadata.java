/*
 * Stand-in for the host's entity metadata: the designer items (fields, entries) of one entity, its
 * number (key), its database route and, for a bill, the bill-number field. Adding a field ties it
 * to this entity.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();
    private boolean bill = true;
    private String billNo = "billno";

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public void addItem(EntityItem<?> item) {
        if (item instanceof Field) {
            ((Field<?>) item).setEntityMetadata(this);
        }
        items.add(item);
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public String getDBRouteKey() {
        return "sys";
    }

    public boolean isBill() {
        return bill;
    }

    public void setBill(boolean bill) {
        this.bill = bill;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
