/*
 * Checks whether a document and operation qualify for a node type. A missing entity or empty
 * primary key gives false. An AuditTask node needs an opKey containing "approve", a UserTask node
 * needs a non-blank opKey and the document running in a process per RuntimeService.inProcess, and
 * any other node type gives false.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.LongProp;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class SensitiveFieldStartUpUtil {

	public static boolean basicCheck(String nodeType, String opKey, DynamicObject dataEntity, String formId) {

		Boolean checkReuslt = Boolean.FALSE;
		if (dataEntity == null) {
			return checkReuslt;
		}

		Object pk = dataEntity.getPkValue();
		if (pk == null) {
			return checkReuslt;
		}

		// A Long primary key is checked for emptiness as a Long; any other key type is checked as
		// its string form.
		if (dataEntity != null && dataEntity.getDataEntityType().getPrimaryKey() instanceof LongProp) {
			Long id = (Long) pk;
			if (WfUtils.isEmpty(id)) {
				return checkReuslt;
			}
		} else {
			String id = String.valueOf(pk);
			if (WfUtils.isEmpty(id)) {
				return checkReuslt;
			}
		}

		// 审批节点：按钮标识需包含approve
		if ("AuditTask".equals(nodeType)) {
			checkReuslt = StringUtils.isBlank(opKey) ? Boolean.FALSE : opKey.contains("approve");
		}else if ("UserTask".equals(nodeType)) {
			checkReuslt = StringUtils.isBlank(opKey) ? Boolean.FALSE : basicCheck(pk, formId, opKey);
		}
		
		return checkReuslt;
	}

	/**
	 * Uses only the primary key; formId and opKey are not read.
	 */
	private static Boolean basicCheck(Object pk, String formId, String opKey) {
		
		//单据处于处理中
		RuntimeService runtimeService = ServiceFactory.getService(WorkflowService.class).getRuntimeService();
		if(!runtimeService.inProcess(pk.toString())) {
			return false;
		}
        
		return true;
	}

	
}
