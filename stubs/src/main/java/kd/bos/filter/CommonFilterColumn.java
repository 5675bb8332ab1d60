/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.filter;

/** A column of the common filter area of a list. */
public class CommonFilterColumn extends FilterColumn {
}
