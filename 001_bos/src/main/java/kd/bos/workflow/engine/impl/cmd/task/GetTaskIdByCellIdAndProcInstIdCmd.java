/*
 * Collects the task ids linked to one diagram node (`cellId`) within one process instance. Pending
 * tasks are matched on their task definition key, and historic comments of type `comment` on their
 * activity id. Both groups of ids are returned in one list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据CellId和流程实例Id查找对应的任务ID
 *
 */
public class GetTaskIdByCellIdAndProcInstIdCmd implements Command<ArrayList<Long>> {
	private String cellId;
	private String procInstId;
	
	public GetTaskIdByCellIdAndProcInstIdCmd(String cellId, String procInstId) {
		
		super();
		this.cellId = cellId;
		this.procInstId = procInstId;
	}

	public ArrayList<Long> execute(CommandContext commandContext) {
		
		//待办
		QFilter tasdDefKeyFilter = new QFilter("taskdefinitionkey", "=", this.cellId);
	    // `procInstId` must be a decimal number; anything else makes `Long.parseLong` throw
	    // `NumberFormatException` before any load.
	    QFilter tasdProcInstFilter = new QFilter("processinstanceid", "=", Long.parseLong(this.procInstId));
	    QFilter[] filters = new QFilter[] { tasdDefKeyFilter, tasdProcInstFilter };
		DynamicObject[] tasks = BusinessDataServiceHelper.load("wf_task", "id,participantname", filters);
		
		ArrayList<Long> taskIds = new ArrayList<Long>();
		if (tasks.length > 0) {
			for (DynamicObject task:tasks) {
				taskIds.add(task.getLong("id"));
			}
		}
		//评阅记录
		QFilter hicommentTypeFilter = new QFilter("type", "=", "comment");
		QFilter hicommentProcInstFilter = new QFilter("processinstanceid", "=", Long.parseLong(this.procInstId));
		QFilter hicommentActivityFilter = new QFilter("activityid", "=", this.cellId);
		filters = new QFilter[] { hicommentProcInstFilter, hicommentTypeFilter, hicommentActivityFilter };
		DynamicObject[] hicommentObjects = BusinessDataServiceHelper.load("wf_hicomment", "id,userid,taskid", filters);
		// Comment task ids are appended after the pending task ids without removing duplicates, so
		// one id can appear twice.
		if (hicommentObjects.length > 0) {
			for (DynamicObject hicommentObj:hicommentObjects) {
				taskIds.add(hicommentObj.getLong("taskid"));
			}
		}
		
		return taskIds;
	}

}
