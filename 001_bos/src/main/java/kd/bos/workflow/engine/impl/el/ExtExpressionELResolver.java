/*
 * On every call, looks up the parse class registered for an extended property, makes a new
 * instance of it, and lets it work out the value for the parameter and the execution.
 */
package kd.bos.workflow.engine.impl.el;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.rule.ext.IExtExpressionParse;

/**
 * Resolves the extended properties of expressions: each is registered (wf_expressionext) with the
 * class that parses it.
 */
public class ExtExpressionELResolver {

    private ExtExpressionELResolver() {
    }

    /**
     * The value the parse class registered for the property gives for the parameter; null when
     * no class is registered.
     */
    public static Object invokeExtPropParseMethod(String extProp, VariableScope variableScope, Object param) {
        // Only the parseclass field of the record whose number equals the property is loaded.
        DynamicObject ext = BusinessDataServiceHelper.loadSingle(EntityNumberConstant.EXPRESSIONEXT, "parseclass",
                new QFilter[] {new QFilter("number", "=", extProp)});
        if (ext == null || WfUtils.isEmpty(ext.getString("parseclass"))) {
            return null;
        }
        try {
            // The class must implement IExtExpressionParse; otherwise the cast throws a
            // ClassCastException, which the catch below does not wrap.
            IExtExpressionParse parser = (IExtExpressionParse) Class.forName(ext.getString("parseclass"))
                    .getDeclaredConstructor().newInstance();
            // A scope that is not an AgentExecution reaches the parser as null.
            AgentExecution execution = variableScope instanceof AgentExecution ? (AgentExecution) variableScope : null;
            return parser.parseExpression(execution, param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the parser of " + extProp, e);
        }
    }
}
