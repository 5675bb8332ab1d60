package kd.bos.workflow.engine.extitf;

public interface IWorkflowPlugin {
}
