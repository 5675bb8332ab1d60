/*
 * A plain mutable holder with no checks or defaults: every field, the import choice and the diff
 * included, stays null until its setter is called. Readers must therefore allow for a missing
 * diff, choice or definition id, and processDefinitionId is a boxed Long that can be null.
 */
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

/**
 * One scheme file of an import: its file name and content, the process it holds, how it differs
 * from the deployed process, the chosen way to import it, and the process definition made of it.
 */
public class ImportSchemeParameter {

    private String filename;
    private String schemeContent;
    private String name;
    private String number;
    /**
     * Null until a comparison result is set; a ProcessDiffResult itself starts with empty lists.
     */
    private ProcessDiffResult diffResult;
    /**
     * One of CREATE, COVER or DONOTHING, or null when none has been set.
     */
    private ImportType importType;
    private Long processDefinitionId;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSchemeContent() {
        return schemeContent;
    }

    public void setSchemeContent(String schemeContent) {
        this.schemeContent = schemeContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ProcessDiffResult getDiffResult() {
        return diffResult;
    }

    public void setDiffResult(ProcessDiffResult diffResult) {
        this.diffResult = diffResult;
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
}
