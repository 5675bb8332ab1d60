/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Vector;
import kd.bos.metadata.form.ControlAp;

/** The design of a vector control. */
public class VectorAp extends ControlAp<Vector> {
    @Override
    public Vector buildRuntimeControl() {
        return keyed(new Vector());
    }
}
