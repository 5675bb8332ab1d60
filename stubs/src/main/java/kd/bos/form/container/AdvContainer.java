/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.container;

/** A titled panel that can be collapsed. */
public class AdvContainer extends Container {
}
