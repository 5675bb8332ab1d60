/*
 * Builds span tag strings by appending the arguments to the operation name in square brackets,
 * separated by commas, using only static code with no shared state.
 */
package kd.bos.workflow.engine.impl;
import java.util.StringJoiner;

/**
 * Tag values of the engine's trace spans: the operation name and its arguments, joined.
 */
public class WfTracerHelper {

    private WfTracerHelper() {
    }

    /** E.g. ("invokeOperationService", "audit", "bill") gives "invokeOperationService[audit,bill]". */
    public static String wrapTagValue(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        // A null or empty argument array returns the bare name, so ("commit") gives "commit" with
        // no brackets.
        if (args != null && args.length > 0) {
            sb.append('[');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                // StringBuilder.append(Object) writes a null element as "null".
                sb.append(args[i]);
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
