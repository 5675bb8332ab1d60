/*
 * A one-field bean. The extension list is held and returned as given, null until set, in the
 * list's own order.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;
import java.io.Serializable;

/**
 * The extensions an auto task runs, in order, each given as JSON (a class or an operation).
 */
public class WFAutoTaskExtItf {

    private List<String> extItf;

    public List<String> getExtItf() {
        return extItf;
    }

    public void setExtItf(List<String> extItf) {
        this.extItf = extItf;
    }

    private static final long serialVersionUID = 1L;

}
