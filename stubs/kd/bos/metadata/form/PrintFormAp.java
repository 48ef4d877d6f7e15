/* Stand-in for the host's root Ap of a print template: its key and its plug-ins (never null). */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class PrintFormAp {
    private String key;
    private final List<Plugin> plugins = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
