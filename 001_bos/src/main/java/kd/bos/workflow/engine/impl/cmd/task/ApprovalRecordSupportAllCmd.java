/*
 * Collects approval record groups for one business key across its historic process instances. When
 * no instances are passed in, it loads them through WorkflowFormService, then runs
 * ApprovalRecordCmd for each instance in the same command context and joins the non-empty results
 * in instance order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

public class ApprovalRecordSupportAllCmd implements Command<List<IApprovalRecordGroup>> {

	private String businesskey;
	private boolean allRecord;
	private List<HistoricProcessInstanceEntity> entities;
	
	public ApprovalRecordSupportAllCmd(String businesskey, boolean allRecord,List<HistoricProcessInstanceEntity> entities) {
		this.businesskey = businesskey;
		this.allRecord = allRecord;
		this.entities = entities;
	}

	
	@Override
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		if(null == entities || entities.isEmpty()){
			// Only processinstanceid and createdate are fetched, ordered by createdate, and the
			// last argument is the negation of allRecord.
			entities = WorkflowFormService.create().getHiProcInstInfos(businesskey, "processinstanceid,createdate", "createdate", !allRecord);
		}
		if(null != entities && !entities.isEmpty()){
			List<IApprovalRecordGroup> approvalRecordGroups = new ArrayList<>(entities.size());
			List<IApprovalRecordGroup> approvalRecordGroupsChild = null;
			Long processInstanceId = null;
			for(HistoricProcessInstanceEntity entity : entities){
				// A null element ends the whole call with null, and any groups already gathered
				// are dropped.
				if(null == entity){
					return null;
				}
				processInstanceId = entity.getProcessInstanceId();
				approvalRecordGroupsChild = new ApprovalRecordCmd(processInstanceId, businesskey).execute(commandContext);
				if(null != approvalRecordGroupsChild && !approvalRecordGroupsChild.isEmpty()){
					approvalRecordGroups.addAll(approvalRecordGroupsChild);
				}
			}
			return approvalRecordGroups;
		}
		// The result is null rather than an empty list when no instances exist for the business
		// key.
		return null;
	}

}
