/*
 * Imports a process from a file: it reads the file as UTF-8 text, deserializes it into a
 * DeployModel with that model's binder, and deploys it through the workflow service's repository.
 */
package kd.bos.workflow.design.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 流程模型管理的公共方法
 */
public class WFModelManagerUtil {

	private WFModelManagerUtil() {
	}

	/**
	 * Deploys the process file (an exported deploy model) at fileName; a process of the same key
	 * is overwritten.
	 */
	public static void importJson(String fileName) {
		String content;
		try {
			// A read failure is rethrown as WFException with the IOException as its cause, and
			// nothing is deployed.
			content = FileUtils.readFileToString(new File(fileName), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new WFException(e.getMessage(), e);
		}
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		// The text must be in the serializer's format for DeployModel; the result is cast, so any
		// other root type fails here.
		DeployModel deployModel = (DeployModel) serializer.deserializeFromString(content, null);
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		RepositoryService repositoryService = service.getRepositoryService();
		repositoryService.deployModel(deployModel, true);
	}
}
