/*
 * Overwrites the number, the localized name and the group id of one node template, taken from a
 * map keyed "id", "nodeNumber", "nodeName" and "nodeGroup", then saves the template.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

public class UpdateNodeTemplateBaiscInfoCmd implements Command<Void> {

	private Map<String, Object> basicInformationMap;

	public UpdateNodeTemplateBaiscInfoCmd(Map<String, Object> basicInformationMap) {
		this.basicInformationMap = basicInformationMap;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
		// The id must be a String holding a number: another type fails the cast, and non-numeric
		// text makes Long.valueOf throw NumberFormatException.
		String id = (String) basicInformationMap.get("id");
		NodeTemplateEntity nodeTemplateEntity = nodeTemplateEntityManager.findById(Long.valueOf(id));

		// 设置基本信息
		String nodeNumber = (String) basicInformationMap.get("nodeNumber");
		// "nodeName" is a map of language to text, turned into a LocaleString.
		LocaleString nodeName = LocaleString.fromMap((Map) basicInformationMap.get("nodeName"));
		String groupId = (String) basicInformationMap.get("nodeGroup");
		// All three fields are set from the map as they stand, so an absent key writes null into
		// that field.
		nodeTemplateEntity.setNumber(nodeNumber);
		nodeTemplateEntity.setILocaleStringName(nodeName);
		nodeTemplateEntity.setGroupId(groupId);

		nodeTemplateEntityManager.update(nodeTemplateEntity);
		return null;
	}

}
