/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

/** How a distributed cache region is kept available; the in-memory stand-in has one copy. */
public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    /**
     * Both arguments are ignored here and no field is kept; in the platform they choose whether
     * the region is shared across the cluster and whether writes wait for the transaction to
     * commit.
     */
    public DistributeCacheHAPolicy(boolean shareCacheInCluster, boolean writeOnTransactionCommit) {
    }
}
