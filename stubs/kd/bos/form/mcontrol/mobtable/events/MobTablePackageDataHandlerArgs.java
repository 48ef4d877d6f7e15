/* Stand-in for the host's arguments of a mobile table packer: the entry to pack and the model. */
package kd.bos.form.mcontrol.mobtable.events;

import kd.bos.entity.datamodel.IDataModel;

public class MobTablePackageDataHandlerArgs {
    private String entryKey;
    private IDataModel model;

    public MobTablePackageDataHandlerArgs(String entryKey, IDataModel model) {
        this.entryKey = entryKey;
        this.model = model;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
