/* Stand-in for the host's result of packing a mobile table: the packed rows. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
    private final List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }
}
