/*
 * Loads task comments through the comment entity manager's query builder, filtering by optional
 * time bounds and optionally only those with no create date. It can also sort and cap the result
 * count.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetTaskCommentsByTimeAndCreateDateCmd implements Command<List<CommentEntity>>, Serializable{

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date startDate;
	
	private String orderBy;
	
	private int limitSize;
	
	private Boolean isCreateDateNull=false;

	public GetTaskCommentsByTimeAndCreateDateCmd(Date startTime, Date endTime, String orderby, int limitSize, Boolean isCreateDateNull) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.orderBy = orderby;
		this.limitSize = limitSize;
		this.isCreateDateNull = isCreateDateNull;
	}
	
	@Override
	public List<CommentEntity> execute(CommandContext commandContext) {
		EntityQueryBuilder<CommentEntity> eqb = commandContext.getCommentEntityManager().createQueryBuilder();
		// Both bounds are inclusive and each is optional, so with only `startDate` set every later
		// comment matches.
		if(endDate!=null) {
			eqb.addFilter("time", "<=", endDate);
		}
		if(startDate!=null) {
			eqb.addFilter("time", ">=", startDate);
		}
		// Comments whose `taskid` is 0 are not tied to a task and are always excluded.
		eqb.addFilter("taskid", "!=", 0L); 
		if(isCreateDateNull) {
			eqb.addFilter("createdate", "is null", null);
		}
		
		if(WfUtils.isNotEmpty(orderBy)) {
			eqb.orderBy(orderBy);
		}
		// A `limitSize` of 0 means no cap; for example 200 returns at most 200 comments in
		// `orderBy` order.
		if(limitSize != 0) {
			eqb.setLimit(limitSize);
		}
		
		return commandContext.getCommentEntityManager().findByQueryBuilder(eqb);
	}
	
}
