/* Stand-in for the host SDK's module marker interface. */
package kd.sdk.module;

public interface Module {
}
