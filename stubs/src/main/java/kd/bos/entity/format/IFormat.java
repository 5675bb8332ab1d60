/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {
    Format getFormat(FormatObject formatObject);
}
