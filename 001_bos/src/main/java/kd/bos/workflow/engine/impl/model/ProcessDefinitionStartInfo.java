/*
 * Immutable once built: every field is set by a constructor and only getters follow. The two
 * constructors differ in their last parameter. A Long fills orgId and leaves batchNumber null; a
 * String fills batchNumber and leaves orgId null, so at most one of the two is set. Calling with a
 * bare null as the last argument is ambiguous to the compiler and needs a cast.
 */
package kd.bos.workflow.engine.impl.model;

import java.io.Serializable;

/**
 * An enabled process definition that may be started for a bill: its id, number and version, the
 * operations that start it, its start condition, process type, and the org it belongs to or the
 * batch number of a batch business flow. The operations are matched by the query that makes it.
 */
public class ProcessDefinitionStartInfo implements Serializable {

    /**
     * Fixed at 1, so serialized instances keep matching this class while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String version;
    private String startCondition;
    private String processType;
    private Long orgId;
    private String batchNumber;

    public ProcessDefinitionStartInfo(Long id, String number, String version, String operations,
            String startCondition, String processType, Long orgId) {
        this.id = id;
        this.number = number;
        this.version = version;
        this.startCondition = startCondition;
        this.processType = processType;
        this.orgId = orgId;
    }

    public ProcessDefinitionStartInfo(Long id, String number, String version, String operations,
            String startCondition, String processType, String batchNumber) {
        this.id = id;
        this.number = number;
        this.version = version;
        this.startCondition = startCondition;
        this.processType = processType;
        this.batchNumber = batchNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getVersion() {
        return version;
    }

    public String getStartCondition() {
        return startCondition;
    }

    public String getProcessType() {
        return processType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getBatchNumber() {
        return batchNumber;
    }
}
