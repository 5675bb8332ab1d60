/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A traced piece of work: its type, name and tags; closing it logs how long it took. */
public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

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
        log.debug(String.format("trace %s.%s took %d ms %s", type, name, System.currentTimeMillis() - start, tags));
    }
}
