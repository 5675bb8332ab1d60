package kd.bos.workflow.bizflow.util;

public class BizFlowUtil {
}
