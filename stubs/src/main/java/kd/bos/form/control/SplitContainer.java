/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
}
