/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A timed piece of work with tags: closing it logs its name, tags and duration. */
public class TraceSpan implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(TraceSpan.class);
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        LOG.info(String.format("trace %s %s %s %d ms", type, name, tags, System.currentTimeMillis() - start));
    }

    private static final Log log = LogFactory.getLog(TraceSpan.class);

}
