/* Stand-in for the host's event in which a listener supplies the packer of a mobile table. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.mobTablePackageDataHandler = handler;
    }
}
