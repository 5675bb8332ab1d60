package kd.bos.workflow.engine.delegate;

public interface DelegateExecution {
}
