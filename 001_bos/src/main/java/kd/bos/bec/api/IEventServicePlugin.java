/*
 * Defines what the event center expects from custom handling code: one handler it must supply and
 * four optional hooks whose defaults do nothing.
 */
package kd.bos.bec.api;

import java.util.List;
import java.util.Map;

import kd.bos.bec.model.KDBizEvent;

/**
 * A plugin a subscription of the event center calls: it handles the event, and it may work out the
 * receivers and the links of the event's messages. A plugin that leaves receivers or links to the
 * subscription's own settings returns null for them.
 */
public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);

    /**
     * Gives the receivers for the event as a whole, where calculateUserIds gives them per business
     * key.
     */
    default List<Long> calcUserIds(KDBizEvent evt) {
        return null;
    }

    /** Receivers per business key. */
    default Map<String, List<Long>> calculateUserIds(KDBizEvent evt) {
        return null;
    }

    /**
     * Gives one link for the whole event, where buildBillUrl gives one per business key.
     */
    default String buildUrl(KDBizEvent evt) {
        return null;
    }

    /** The link of each business key's bill. */
    default Map<String, String> buildBillUrl(KDBizEvent evt) {
        return null;
    }
}
