/*
 * Immutable serializable pair of a compare type id and its parser class name. Both are set once in
 * the constructor and only read afterwards.
 */
package kd.bos.workflow.engine.comparetype;

import java.io.Serializable;

/**
 * An extended compare type of condition rules: its id (the compare type text in a condition) and
 * the parser class that evaluates it.
 */
public class WfCompareTypeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    /**
     * Only the class name is kept; nothing here loads or checks the class.
     */
    private final String className;

    public WfCompareTypeDto(String id, String className) {
        this.id = id;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }
}
