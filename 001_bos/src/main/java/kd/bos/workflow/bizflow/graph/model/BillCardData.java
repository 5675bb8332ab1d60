/*
 * Gives the name, department and status text shown on one bill's card in the relation graph.
 * setBill stores the bill, builds a variable scope from it and looks up the workflow service. Each
 * getter then passes its field expression to the repository service, which evaluates it against
 * that bill. If no bill has been set, each getter returns its expression text as is.
 */
package kd.bos.workflow.bizflow.graph.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * BillRelation小卡片显示内容（单据层次关系图中小卡片显示内容）
 * <p>
 */
public class BillCardData {

    private DynamicObject bill;

    private BusinessModelVariableScope variableScope;

    private WorkflowService service;

    /**
     * These three are protected so that StackedBillCardData can read them when it builds its
     * aggregate labels.
     */
    protected String nameField;

    protected String departmentField;

    protected String statusField;

    public void setBill(DynamicObject bill) {
        this.bill = bill;
        this.variableScope = new BusinessModelVariableScope(bill);
        this.service = ServiceFactory.getService(WorkflowService.class);
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public void setDepartmentField(String departmentField) {
        this.departmentField = departmentField;
    }

    public void setStatusField(String statusField) {
        this.statusField = statusField;
    }

    public String getName() {
        return getParsedValue(nameField);
    }

    public String getDepartment() {
        return getParsedValue(departmentField);
    }

    public String getStatus() {
        return getParsedValue(statusField);
    }

    /**
     * A null expression gives "", a missing bill gives the raw expression, and a null result from
     * the parse gives "", so no getter returns null.
     */
    private String getParsedValue(String expression) {
        if (expression == null) {
            return "";
        }
        if (bill == null) {
            return expression;
        }
        String parsedValue =
            service.getRepositoryService().getBillExpressionParsedValue(bill, expression, variableScope);
        return parsedValue == null ? "" : parsedValue;
    }
}
