/*
 * Deletes custom node templates by their numbers and removes the matching rows from the default
 * node tool box. execute first loads the templates whose number is in the given list, deletes each
 * one, clears its cached stencil config time and collects its id. It then loads the default
 * "wf_nodetoolbox" record, gathers the primary keys of its "nodetemplateentryentity" rows that
 * point at a collected id, and deletes those rows by key. The order matters: the ids from the
 * first step decide which tool box rows go.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeToolBoxEntityConstants;

public class DeleteNodeTemplateByNumberCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 4981718448634544228L;
    /**
     * 自定义节点编码
     */
    private List<String> nodeTemplateNumbers;

    /**
     * The list is stored as given; execute calls size() on it, so it must not be null.
     */
    public DeleteNodeTemplateByNumberCmd(List<String> nodeTemplateNumbers) {
        this.nodeTemplateNumbers = nodeTemplateNumbers;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
        //删除WF_NodeTemplate表
        QFilter[] filters = new QFilter[] {new QFilter("number", "in", nodeTemplateNumbers)};
        // Numbers that match no template produce no entity, so they add no ids and delete nothing.
        List<NodeTemplateEntity> deleteNodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
        List<Long> nodeTemplateIds = new ArrayList<>(nodeTemplateNumbers.size());
        for (NodeTemplateEntity nodeTemplateEntity : deleteNodeTemplates) {
            nodeTemplateIds.add(nodeTemplateEntity.getId());
            nodeTemplateEntityManager.delete(nodeTemplateEntity);
            // Clears the cached config time for the deleted template's number so that later reads
            // don't use a stale entry.
            WfCacheHelper.removeStencilConfigTime(nodeTemplateEntity.getNumber());
        }
        //删除WF_NodeToolBox,nodetemplateentryentity子集合
        List<Long> toolConfigPks = new ArrayList<>(nodeTemplateNumbers.size());

        DynamicObject toolBox =
            BusinessDataServiceHelper.loadSingle(NodeToolBoxEntityConstants.DEFAULTID, "wf_nodetoolbox");
        DynamicObjectCollection nodeTemplateDynaCollection = toolBox.getDynamicObjectCollection("nodetemplateentryentity");
        for (DynamicObject dynamicObject : nodeTemplateDynaCollection) {
            // The row's value is matched with List.contains, which relies on equals, so it matches
            // only when it is a Long equal to a collected id.
            if (nodeTemplateIds.contains(dynamicObject.get("nodetemplate.id"))) {
                toolConfigPks.add(Long.valueOf(dynamicObject.getLong("id")));
            }
        }

        // This new tool box object holds no data; it is built only to obtain the entry entity's
        // type for the delete call.
        DynamicObject newToolBox = BusinessDataServiceHelper.newDynamicObject("wf_nodetoolbox");
        DynamicObjectCollection toolConfigCollection = newToolBox.getDynamicObjectCollection("nodetemplateentryentity");
        // When no rows matched, an empty key array is passed.
        DeleteServiceHelper.delete(toolConfigCollection.getDynamicObjectType(),
            toolConfigPks.toArray(new Long[toolConfigPks.size()]));

        return null;
    }

}
