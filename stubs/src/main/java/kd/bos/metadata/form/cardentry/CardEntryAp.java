/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

/** The design of a card entry. */
public class CardEntryAp extends EntryAp {
}
