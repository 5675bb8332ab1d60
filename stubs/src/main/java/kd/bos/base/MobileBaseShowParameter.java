/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

/** How to open a base data form on a mobile client. */
public class MobileBaseShowParameter extends MobileBillShowParameter {
}
