/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryFieldAp;

/** The design of a field of a card entry. */
public class CardEntryFieldAp extends EntryFieldAp {
}
