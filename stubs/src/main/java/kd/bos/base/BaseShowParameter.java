/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** How to open a base data form: as a bill form, for one base data object. */
public class BaseShowParameter extends BillShowParameter {
}
