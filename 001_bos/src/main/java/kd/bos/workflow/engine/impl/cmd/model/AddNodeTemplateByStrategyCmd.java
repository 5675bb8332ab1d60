/*
 * Dispatches node template creation by development type: only "copy" does any work, handing the
 * same command context and node map to AddNodeTemplateCopyCmd, while "addNew", "expend" and any
 * other value do nothing.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 添加节点模型策略处理类
 */
public class AddNodeTemplateByStrategyCmd implements Command<String> {
    private Log logger = LogFactory.getLog(ProcessCagetoryNameUpdateCmd.class);
    private String developmentType;
    private Map<String, Object> nodeInformationMap;

    public AddNodeTemplateByStrategyCmd(String developmentType, Map<String, Object> nodeInformationMap) {
        this.developmentType = developmentType;
        this.nodeInformationMap = nodeInformationMap;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // Any exception, including one thrown by the delegated copy command, is logged with its
        // stack trace and returned as its message, so callers get null on success and an error
        // string on failure instead of a thrown exception.
        try {
            switch (developmentType){
                case "addNew":
                    break;
                case "copy":
                    logger.info(String.format("developmentType is %s","copy"));
                    Command<Void> command = new AddNodeTemplateCopyCmd(nodeInformationMap);
                    command.execute(commandContext);
                    break;
                case "expend":
                    break;
                default:break;
            }
        } catch (Exception e) {
            logger.error("AddNodeTemplateByStrategyCmd has error :"+ WfUtils.getExceptionStacktrace(e));
            return e.getMessage();
        }
        return null;
    }
}
