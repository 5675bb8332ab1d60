/*
 * Static registry from timing type to processor. The static block registers each processor under
 * its getType value when the class loads, and lookups only read the map.
 */
package kd.bos.workflow.engine.timing;

import java.util.HashMap;
import java.util.Map;

/**
 * The timing processors by timing type.
 */
public class TimingFactory {

    /**
     * Written only during class initialisation through the private register method, so the plain
     * HashMap is only read after that.
     */
    private static final Map<String, ITimingProcessor> PROCESSORS = new HashMap<>();

    static {
        // Putting a second processor with the same type would replace the first, because put
        // overwrites.
        register(new WaitTaskTimingProcessor());
    }

    private TimingFactory() {
    }

    private static void register(ITimingProcessor processor) {
        PROCESSORS.put(processor.getType(), processor);
    }

    /**
     * The processor of the timing type, or null when the type is unknown.
     */
    public static ITimingProcessor getTimingOperateProcessor(String timingType) {
        return PROCESSORS.get(timingType);
    }
}
