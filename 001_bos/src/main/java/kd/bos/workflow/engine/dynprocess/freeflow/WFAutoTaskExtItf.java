package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;
import java.util.List;

public class WFAutoTaskExtItf implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<String> extItf;

    public List<String> getExtItf() {
        return extItf;
    }

    public void setExtItf(List<String> extItf) {
        this.extItf = extItf;
    }
}
