/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.property;

/** A price: an amount of one unit. */
public class PriceProp extends AmountProp {
}
