/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.TextField;

public class BillNoField extends TextField {
}
