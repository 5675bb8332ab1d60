/*
 * Builds a two-level tree of process template categories under a root node with id "0" and a
 * localized label. Categories without a parent become top-level nodes. A category with a parent is
 * attached only if that parent is a top-level category already seen earlier in the query result;
 * otherwise the category is logged as an error and left out. LinkedHashMap and ArrayList keep
 * query order, so tree order follows the order returned by the entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;

public class GetProcTemplateCategoryTreeCmd implements Command<TreeNode> {
	private Log log = LogFactory.getLog(getClass());
	
	@Override
	public TreeNode execute(CommandContext commandContext) {
		String rootId = "0";
		TreeNode rootNode = new TreeNode(null, rootId, ResManager.loadKDString("全部", "GetProcTemplateCategoryTreeCmd_1", "bos-wf-engine", new Object[0]));
		
		List<ProcTemplateCategoryEntity> ret = commandContext.getProcTemplateCategoryEntityManager().findAllProcTemplateCategories(getSelectFields());
		// With no categories, the root is returned alone and not opened.
		if(ret.isEmpty()) {
			return rootNode;
		}else {
			rootNode.setIsOpened(true);
		}
		
		List<Long> children = null;
		List<Long> parents = new ArrayList<Long>(16);
		Map<Long, ProcTemplateCategoryEntity> entityMap = new LinkedHashMap<Long, ProcTemplateCategoryEntity>(ret.size());
		Map<Long, List<Long>> relation = new LinkedHashMap<Long, List<Long>>(16);
		
		// 构建分类父子关系
		for (ProcTemplateCategoryEntity entity : ret) {
			Long id = entity.getId();
			entityMap.put(id, entity);
 			Long parentId = entity.getParentId();
			if (WfUtils.isEmpty(parentId)) {
				parents.add(id);
				// A child list is created for each top-level id, so later rows can attach to it.
				// Only top-level ids get such lists, so a child of a child always fails to attach.
				children = relation.get(id);
				if (children == null) {
					children = new ArrayList<Long>();
					relation.put(id, children);
				}
			} else {
				// This lookup depends on order: a child returned before its parent finds no list
				// and is dropped.
				children = relation.get(parentId);
				if (children != null) {
					children.add(id);
				}else {
					log.error(String.format("build relationship failed! id: %s, parentId: %s", id, parentId));
				}
			}
		}
		
		// 循环父分类加入树
		ProcTemplateCategoryEntity parent = null;
		ProcTemplateCategoryEntity child = null;
		for( Long parentId : parents) {
			parent = entityMap.get(parentId);
			// Top-level nodes take the root id as their parent id.
			TreeNode parentNode = new TreeNode(rootId, String.valueOf(parent.getId()), parent.getCategoryName());
			rootNode.addChild(parentNode);
			// 循环子分类加入树
			List<Long> childIds = relation.get(parentId);
			if (childIds != null && !childIds.isEmpty()) {
				parentNode.setIsOpened(true);
				for (Long childId : childIds) {
					child = entityMap.get(childId);
					// Child nodes are also created with the root id as their parent id, while
					// being added under their own parent node.
					TreeNode childNode = new TreeNode(rootId, String.valueOf(child.getId()), child.getCategoryName(), false);
					parentNode.addChild(childNode);
				}
			}
		}
		
		return rootNode;
	}
	
	private String getSelectFields() {
	    // Selects name, id and parent, the fields read when building the tree.
	    return String.format("%s,%s,%s", "name", "id", 
	        "parent");
	}

}
