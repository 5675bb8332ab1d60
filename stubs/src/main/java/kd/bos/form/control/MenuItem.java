/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

/** An item of a menu. */
public class MenuItem extends Control {
}
