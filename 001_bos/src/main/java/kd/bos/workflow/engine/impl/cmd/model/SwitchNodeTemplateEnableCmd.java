/*
 * Enables or disables the node templates picked by number and returns a localized result message
 * instead of throwing. execute queries the templates whose number is in the list, sets each one's
 * enable flag to "1" or "0" and updates it, then writes an operation log. Any exception is logged
 * and turned into a failure message with its text.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

public class SwitchNodeTemplateEnableCmd implements Command<String>, Serializable {

	private transient Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = -5626658584118219990L;
	private List<String> nodeTemplateNumbers = new ArrayList<>();
	/**
	 * Unboxed in execute to choose both the label and the stored flag.
	 */
	private Boolean isEnabled;

	public SwitchNodeTemplateEnableCmd(List<String> nodeTemplateNumbers, Boolean isEnabled) {
		this.nodeTemplateNumbers = nodeTemplateNumbers;
		this.isEnabled = isEnabled;
	}

	@Override
	public String execute(CommandContext commandContext) {
		// The localized "enable" or "disable" label is built before the try, so it can appear in
		// both the success and the failure messages.
		String enableOrDisable = isEnabled ? ResManager.loadKDString("启用", "SwitchNodeTemplateEnableCmd_1", "bos-wf-engine") : ResManager.loadKDString("禁用", "SwitchNodeTemplateEnableCmd_2", "bos-wf-engine");
		try {
			NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
			log.info(String.format("nodeTemplate's numbers are %s", nodeTemplateNumbers));
			QFilter[] filters = new QFilter[] { new QFilter("number", "in", nodeTemplateNumbers) };
			// Numbers with no matching template are skipped without notice, and the success
			// message still names the whole list.
			List<NodeTemplateEntity> nodeTemplates = nodeTemplateEntityManager.findByQueryFilters(filters);
			for (NodeTemplateEntity nodeTemplate : nodeTemplates) {
				String enableValue = isEnabled ? "1" : "0";
				nodeTemplate.setEnable(enableValue);
				nodeTemplateEntityManager.update(nodeTemplate);
			}
			// The log is written only after every update has finished without an exception.
			WfUtils.addLog("wf_nodetemplate", enableOrDisable,
					String.format(ResManager.loadKDString("%1$s编码为%2$s的数据成功", "SwitchNodeTemplateEnableCmd_5", "bos-wf-formplugin"), enableOrDisable, nodeTemplateNumbers.toString()));
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
			// Failures come back as text, not as an exception, so callers must read the returned
			// string to tell success from failure.
			return String.format(ResManager.loadKDString("%1s失败，原因:%2s", "SwitchNodeTemplateEnableCmd_3", "bos-wf-engine"), enableOrDisable, e.getMessage());
		}
		return String.format(ResManager.loadKDString("%s成功。", "SwitchNodeTemplateEnableCmd_4", "bos-wf-engine"), enableOrDisable);
	}

}
