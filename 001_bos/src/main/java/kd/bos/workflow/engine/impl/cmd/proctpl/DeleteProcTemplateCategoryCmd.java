/*
 * Either checks whether a process template category may be deleted or deletes it, depending on the
 * confirm flag. Both modes build one filter over the category and its direct children, found
 * through their parent field. In check mode the filter is matched against templates' category
 * field and returns a localized message when any template exists, null otherwise. In confirm mode
 * it is matched against category ids and deletes those categories, returning null.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;

public class DeleteProcTemplateCategoryCmd implements Command<String>{
	private Long categoryId;
	private boolean confirm;
	
	public DeleteProcTemplateCategoryCmd(Long categoryId, boolean confirm) {
		this.categoryId = categoryId;
		this.confirm = confirm;
	}
	
	@Override
	public String execute(CommandContext commandContext) {
		QFilter categoryFilter = null;
		QFilter[] filters = new QFilter[]{new QFilter("parent","=",categoryId)};
		// The same id set is matched against "id" when deleting categories and against "category"
		// when counting templates that use them.
		String field = confirm ? "id" : "category";
		ProcTemplateCategoryEntityManager  categoryManager  = commandContext.getProcTemplateCategoryEntityManager();
		// Only one level of children is found; grandchildren are neither checked nor deleted.
		List<ProcTemplateCategoryEntity> childrenCategories = categoryManager.findByQueryFilters(filters, "id", null);
		if (!childrenCategories.isEmpty()) {
			// Sized for the children plus the category itself.
			Set<Long> ids = new HashSet<Long>(childrenCategories.size() + 1);
			ids.add(categoryId);
			for( ProcTemplateCategoryEntity category : childrenCategories){
				ids.add(category.getId());
			}
			categoryFilter = new QFilter(field,"in", ids);
		}else {
			// Without children, a plain equality filter on the single id is enough.
			categoryFilter = new QFilter(field,"=", categoryId);
		}
		
		if(confirm) {
			confirmDelete(categoryManager, categoryFilter);
		}else {
			return verifyCanDelete(commandContext, categoryFilter);
		}
		
		return null;
	}
	
	private void confirmDelete(ProcTemplateCategoryEntityManager categoryManager, QFilter categoryFilter) {
		categoryManager.deleteByFilters(new QFilter[]{categoryFilter});
	}
	
	private String verifyCanDelete(CommandContext commandContext, QFilter categoryFilter) {
		// Any template in the category or its children yields the message; zero yields null.
		long count = commandContext.getProcTemplateEntityManager().countByFilter("id", new QFilter[]{categoryFilter}, false);
		String ret = null;
		if(count>0) {
			String tipTpl = ResManager.loadKDString("该分类下存在流程模板，不允许删除。", "DeleteProcTemplateCategoryCmd_1", "bos-wf-engine", new Object[0]);
			ret = tipTpl;
		}
		return ret;
	}

}
