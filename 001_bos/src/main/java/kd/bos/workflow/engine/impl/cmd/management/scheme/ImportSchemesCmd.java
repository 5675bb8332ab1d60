/*
 * Imports a batch of workflow schemes. Each parameter's serialized scheme content is deserialized
 * and passed to ImportSchemeCmd inside the same command context, and an AfterImportSchemeEvent is
 * then fired with the resulting process definition id. For cover imports, the validation errors
 * that come back are collected and returned. Lifecycle callbacks are deferred until the command
 * context closes. One operation log entry summarizes the count and the scheme names.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

public class ImportSchemesCmd implements Command<List<ValidationError>> {
	private Log log = LogFactory.getLog(getClass());
	private List<ImportSchemeParameter> parameters;
	
	public ImportSchemesCmd(final List<ImportSchemeParameter> parameters){
		this.parameters = parameters;
	}
	@Override
	public List<ValidationError> execute(CommandContext commandContext) {
		// A null or empty list fails with an exception instead of returning an empty result.
		if(parameters == null || parameters.isEmpty()){
			throw new WFIllegalArgumentException(ResManager.loadKDString("导入方案需要的参数parameters为null!", "ImportSchemesCmd_1", "bos-wf-engine", (Object[])new String[0]));
		}
		//批量导入流程方案
		final StringBuilder sb = new StringBuilder();
		ExportScheme exportScheme = null;
		final DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		// Counts only parameters that are actually imported. For example, three parameters with
		// one DONOTHING give a count of 2.
		int count = 0;
		List<ValidationError> processValidateResults = new ArrayList<>();
		for (final ImportSchemeParameter parameter : parameters) {
        	if(ImportType.DONOTHING == parameter.getImportType()){
        		log.info(String.format("%s 方案文件不导入", parameter.getFilename()));
        		continue;
        	}
            final boolean isCover = ImportType.COVER == parameter.getImportType();
            // The serializer is shared across iterations, while exportScheme is replaced on each
            // pass.
            exportScheme = (ExportScheme) serializer.deserializeFromString(parameter.getSchemeContent(), null);
            Map<String, Object> validateInformation = new ImportSchemeCmd(exportScheme, parameter).execute(commandContext);
            //记录流程定义id，触发导入方案事件
            Long processDefinitionId = null;
            // If the import returns a null or empty map, processDefinitionId stays null, but the
            // scheme is still logged, the event still fires with a null id, and a listener is
            // still registered.
            if(validateInformation != null && !validateInformation.isEmpty()){
            	processDefinitionId = (Long) validateInformation.get("procDefId");
                parameter.setProcessDefinitionId(processDefinitionId);
                // Validation results are gathered only for COVER imports; for other import types
                // they are dropped.
                if(isCover){
                    Object validateObject =  validateInformation.get("validateResults");
                    if(validateObject != null){
                    	// The stored value is expected to be a JSON array string that converts
                    	// into ValidationError entries.
                    	List<ValidationError> validateResults = SerializationUtils.fromJsonStringToList(validateObject.toString(), ValidationError.class);
                    	processValidateResults.addAll(validateResults);
                    }
                }
            }
            sb.append(parameter.getName()).append('[').append(parameter.getNumber()).append("] ");//父项数量就是日志数量
            count++;
            Map<String, Object> params = new HashMap<>();
			params.put("processDefinitionId", processDefinitionId);
			new EventTriggerCmd("AfterImportSchemeEvent", SerializationUtils.toJsonString(params)).execute(commandContext);
			// An effectively final copy is needed so the anonymous listener below can capture the
			// id.
			Long procDefId = processDefinitionId;
            // Registers one listener per imported scheme, so the callbacks run after the whole
            // batch, when the context closes. Exceptions are logged and not propagated.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("lifecycleListener") {

				@Override
                public void closed(CommandContext commandContext) {
					//生命周期方法回调：导入全部方案后
					try {
						NodeLifecycleUtil.executeLifecycleImportSchemesListener(procDefId);
					} catch (Exception e) {
						log.error(WfUtils.getExceptionStacktrace(e));
					}
                }
            });
        }
		// Writes one log entry after the loop, where sb holds entries such as "name[number] "
		// separated by spaces.
		WfUtils.addLog("wf_processdefinition", ResManager.loadKDString("导入流程及方案", "ImportSchemesCmd_2", "bos-wf-engine", (Object[])new String[0]), String.format(ResManager.loadKDString("共导入 %1$s 个流程(及方案): %2$s", "ImportSchemesCmd_3", "bos-wf-engine", (Object[])new String[0]), count, sb.toString()));
		// Empty when no COVER import reported validation errors.
		return processValidateResults;
	}

}
