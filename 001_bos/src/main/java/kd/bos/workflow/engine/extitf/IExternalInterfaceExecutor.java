package kd.bos.workflow.engine.extitf;

public interface IExternalInterfaceExecutor {
}
