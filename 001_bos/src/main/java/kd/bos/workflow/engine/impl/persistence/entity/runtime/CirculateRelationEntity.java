/*
 * Declares the properties of a persisted bill circulate relation record on top of Entity: the
 * bill's entity number, business key and bill number, its source bill and trace number, process,
 * execution, activity and event ids, its status and type, and creator and modifier ids. Each
 * property is a getter and setter pair with no behavior.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface CirculateRelationEntity extends Entity {
	String getEntityNumber();

	void setEntityNumber(String entityNumber);

	String getBusinessKey();

	void setBusinessKey(String businessKey);

	String getSourceBillId();

	void setSourceBillId(String sourceBillId);

	String getBizTraceNo();

	void setBizTraceNo(String bizTraceNo);

	Long getProcinstId();

	void setProcinstId(Long procinstId);

	Long getParentProcinstId();

	void setParentProcinstId(Long parentProcinstId);

	Long getExecutionId();

	void setExecutionId(Long executionId);

	Long getActInstId();

	void setActInstId(Long actInstId);

	String getActivityId();

	void setActivityId(String activityId);

	Long getBizEventId();

	void setBizEventId(Long bizEventId);

	/**
	 * Unlike the other text properties, the trace description is an ILocaleString, so it can carry
	 * text for each locale.
	 */
	ILocaleString getBizTraceDesc();

	void setBizTraceDesc(ILocaleString bizTraceDesc);

	String getActivityType();

	void setActivityType(String activityType);

	String getBillNo();

	void setBillNo(String billNo);

	String getStatus();

	void setStatus(String status);

	String getType();

	void setType(String type);

	Long getCreatorId();

	void setCreatorId(Long creatorId);

	Long getModifierId();

	void setModifierId(Long modifierId);

	String getProcIdentifier();

	void setProcIdentifier(String procIdentifier);

	String getBizIdentifier();

	void setBizIdentifier(String bizIdentifier);
}
