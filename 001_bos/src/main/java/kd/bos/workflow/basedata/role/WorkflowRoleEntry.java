/*
 * Models one role holder as three Long ids (organisation, function type and user), each marked
 * required for the API but null until set.
 */
package kd.bos.workflow.basedata.role;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * One holder of a workflow role: the user, in an organisation and a function.
 */
@ApiModel
public class WorkflowRoleEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "审批组织", required = true)
    private Long org;

    /**
     * The field name is all lower case, so its accessors are getFunctiontype and setFunctiontype
     * and the bean property is functiontype.
     */
    @ApiParam(value = "职能类型", required = true)
    private Long functiontype;

    @ApiParam(value = "审批人员", required = true)
    private Long user;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getFunctiontype() {
        return functiontype;
    }

    public void setFunctiontype(Long functiontype) {
        this.functiontype = functiontype;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }
}
