/*
 * A save operation plugin for process templates. When the operation's transaction begins, each
 * data entity being saved is passed in turn to the repository service, obtained through the
 * service factory.
 */
package kd.bos.workflow.design.proctpl.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程模板保存操作插件: each template saved on its page is stored by the repository service, which gives a new
 * template its model and keeps a stored template's model in step.
 */
public class WorkflowProcTemplateSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = service.getRepositoryService();
		// One saveProcTemplate call per entity, in the operation's order.
		for (DynamicObject template : e.getDataEntities()) {
			repositoryService.saveProcTemplate(template);
		}
	}
}
