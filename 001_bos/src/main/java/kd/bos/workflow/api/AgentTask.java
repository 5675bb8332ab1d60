package kd.bos.workflow.api;

public interface AgentTask {
}
