/* Stand-in for the host's script deployment binder; its class anchors the system entity resources. */
package kd.bos.metadata.deploy;

public class DeployScriptBinder {
}
