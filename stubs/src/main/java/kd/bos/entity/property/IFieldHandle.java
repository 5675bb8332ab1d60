/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** A property shown as a field of a form. */
public interface IFieldHandle {
    LocaleString getDisplayName();
}
