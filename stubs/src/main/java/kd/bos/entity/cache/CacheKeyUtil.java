/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    private CacheKeyUtil() {
    }

    /** The account of the current request, which cache keys are made distinct by. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
