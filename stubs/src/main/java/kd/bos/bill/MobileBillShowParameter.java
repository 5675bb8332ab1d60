/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
