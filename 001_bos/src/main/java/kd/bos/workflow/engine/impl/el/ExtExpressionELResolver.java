package kd.bos.workflow.engine.impl.el;

public class ExtExpressionELResolver {
}
