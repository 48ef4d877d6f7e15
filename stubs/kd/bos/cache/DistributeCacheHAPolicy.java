/* Stand-in for the host's distributed-cache availability policy. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean ignoreError;

    public DistributeCacheHAPolicy(boolean failover, boolean ignoreError) {
        this.failover = failover;
        this.ignoreError = ignoreError;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }
}
