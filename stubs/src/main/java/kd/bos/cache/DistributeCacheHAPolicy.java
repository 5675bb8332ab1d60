/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.cache;

/** How a distributed cache region behaves when its server is away; the local stand-in keeps no server. */
public class DistributeCacheHAPolicy {
}
