/*
 * Deletes the given process templates together with the model resource each one points to. The
 * templates are loaded with only their resource id selected, and for each one the resource is
 * deleted first, then the template. Ids that match no template are skipped without error.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;

public class DeleteProcTemplatesCmd implements Command<Void>{
	private List<Long> templateIds;
	
	public DeleteProcTemplatesCmd(List<Long> templateIds) {
		this.templateIds = templateIds;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ProcTemplateEntityManager procTplManager = commandContext.getProcTemplateEntityManager();
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", this.templateIds)};
		// Only resourceid is selected, because deleting the resource needs it and the template is
		// then deleted through the same loaded entity.
		List<ProcTemplateEntity> templates = procTplManager.findByQueryFilters(filters, "resourceid", null);
		for (ProcTemplateEntity template : templates) {
			resourceManager.delete(template.getResourceId());
			procTplManager.delete(template);
		}
		return null;
	}

}
