/* Stand-in for the host's listener that chooses the packer of a mobile table. */
package kd.bos.form.mcontrol.mobtable.events;

public interface IMobTablePackageDataHandlerListener {
    void createMobTablePackageDataHandler(MobTablePackageDataHandlerEvent event);
}
