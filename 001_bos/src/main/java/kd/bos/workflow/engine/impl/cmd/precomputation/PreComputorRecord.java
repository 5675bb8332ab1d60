/*
 * A serializable bean for one pre-computed path: fields that identify the instance and the
 * activity it stands at, plus the ordered list of predicted items that PreComputorHelper filters.
 * Only getPcrData is declared with @Override here; the other members are plain accessors with no
 * checks or defaults.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/** The pre-computed path of one process instance: where it stands now and the nodes it will pass. */
public class PreComputorRecord implements IPreComputorRecord, Serializable {

    /**
     * Fixed serial version, kept at 1 for serialized records.
     */
    private static final long serialVersionUID = 1L;
    private Long processInstanceId;
    private Long processDefinitionId;
    private Long schemeId;
    private String businessKey;
    private String billNo;
    private Long executionId;
    private String activityId;
    private ILocaleString activityName;

    /**
     * Starts as an empty list, so a new record never returns null from getPcrData. If setPcrData
     * stores null, PreComputorHelper's loop over this list throws.
     */
    private List<IPreComputorRecordItem> pcrData = new ArrayList<>();

    @Override
    public List<IPreComputorRecordItem> getPcrData() {
        // Returns the stored list itself, so adding to it changes the record.
        return pcrData;
    }

    public void setPcrData(List<IPreComputorRecordItem> pcrData) {
        // Keeps the given list by reference; it is not copied.
        this.pcrData = pcrData;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public ILocaleString getActivityName() {
        return activityName;
    }

    public void setActivityName(ILocaleString activityName) {
        this.activityName = activityName;
    }
}
