/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** The plugin of a base data form: a bill form plugin. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
