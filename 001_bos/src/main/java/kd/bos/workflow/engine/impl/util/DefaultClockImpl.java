/*
 * Gives the current time as a fresh Date on each call.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.Date;

/**
 * The engine's clock: the machine's current time.
 */
public class DefaultClockImpl {
    public Date getCurrentTime() {
        return new Date();
    }
}
