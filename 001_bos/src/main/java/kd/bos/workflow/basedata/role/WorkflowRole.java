/*
 * Models a role record for create or update as a serializable API bean: number, name and
 * description as text, organisation and manager as Long ids, and a list of WorkflowRoleEntry
 * holders. IWorkflowService.updateWorkflowRole takes a list of these and answers with a
 * WorkflowRoleResult.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * A workflow role as another system sends it to be created or updated: number, name, its
 * organisation and manager, and the people who hold it.
 */
@ApiModel
public class WorkflowRole implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "编码", required = true)
    private String number;

    @ApiParam(value = "名称", required = true)
    private String name;

    /**
     * Organisation and manager are boxed Long ids, so a missing one is null, not zero.
     */
    @ApiParam(value = "创建组织", required = true)
    private Long orgUnit;

    @ApiParam(value = "负责人", required = true)
    private Long manager;

    @ApiParam(value = "描述", required = true)
    private String description;

    /**
     * The setter stores the caller's list reference and the getter returns it as is, so later
     * changes to that list show through this role.
     */
    @ApiParam(value = "人员分录", required = true)
    private List<WorkflowRoleEntry> roleEntry;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getOrgUnit() {
        return orgUnit;
    }

    public void setOrgUnit(Long orgUnit) {
        this.orgUnit = orgUnit;
    }

    public Long getManager() {
        return manager;
    }

    public void setManager(Long manager) {
        this.manager = manager;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<WorkflowRoleEntry> getRoleEntry() {
        return roleEntry;
    }

    public void setRoleEntry(List<WorkflowRoleEntry> roleEntry) {
        this.roleEntry = roleEntry;
    }
}
