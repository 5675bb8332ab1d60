/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.entity.filter;

/** The conditions a filter grid holds. */
public class FilterCondition {
}
