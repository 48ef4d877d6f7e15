/* Stand-in for the host's listener called before a mobile table creates its columns. */
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {
    void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
