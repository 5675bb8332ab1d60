/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/** A user's settings for a list (its page size), kept by user and list. */
public class ListUserConfig {
    private static final Map<String, Integer> PAGE_ROWS = new ConcurrentHashMap<>();
    private int pageRows;

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /** Keeps the settings for the current user and this list. */
    public void store(String billFormId) {
        PAGE_ROWS.put(RequestContext.get().getUserId() + "/" + billFormId, pageRows);
    }

    /** The page size the current user keeps for this list, or the given default. */
    static int getPageRows(String billFormId, int defaultRows) {
        return PAGE_ROWS.getOrDefault(RequestContext.get().getUserId() + "/" + billFormId, defaultRows);
    }
}
