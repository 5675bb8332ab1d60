/*
 * Evaluates expressionText anew on every getValue call. Each call builds a fresh resolver chain
 * over the given scope, binds the registered functions into a new WFElContext and parses the text
 * into a value expression. Nothing is kept between calls except the context handed to a
 * VariableScopeImpl. Precedence comes from the chain's order: scope variables and proc macros,
 * then the model, then arrays, lists, maps and beans.
 */
package kd.bos.workflow.engine.impl.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;

import de.odysseus.el.context.WFElContext;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * An expression evaluated against a variable scope: a top-level name is a variable of the scope;
 * "proc.<macro>" is a process macro (ExpressionCalculatorUtil.getVariableValue);
 * "model" is the scope's bill (see BusinessModelElResolver); maps, lists, arrays and beans are
 * walked as usual.
 */
public class JuelExpression implements Expression {

    private final String expressionText;

    private final ExpressionFactory expressionFactory;

    public JuelExpression(String expressionText, ExpressionFactory expressionFactory) {
        this.expressionText = expressionText;
        this.expressionFactory = expressionFactory;
    }

    @Override
    public Object getValue(VariableScope variableScope) {
        // A CompositeELResolver asks its resolvers in the order added and stops at the first one
        // that marks the property resolved. Scope variables therefore shadow the model resolver,
        // and the generic resolvers only see bases the first two leave alone.
        CompositeELResolver resolver = new CompositeELResolver();
        resolver.add(new VariableScopeElResolver(variableScope));
        resolver.add(new BusinessModelElResolver(variableScope));
        resolver.add(new ArrayELResolver());
        resolver.add(new ListELResolver());
        resolver.add(new MapELResolver());
        resolver.add(new BeanELResolver());
        WFElContext context = ExpressionManager.bindFunctions(new WFElContext(resolver));
        // The expression text is recorded on the context before evaluation starts, so functions
        // and resolvers called during it can read it from the context.
        context.setCurrentExpression(expressionText);
        // The scope keeps the context built for it, and each evaluation on the same scope replaces
        // it.
        if (variableScope instanceof VariableScopeImpl) {
            ((VariableScopeImpl) variableScope).setCachedElContext(context);
        }
        // Object.class asks for no coercion, so the result keeps the type the resolvers or
        // functions produced.
        ValueExpression expression = expressionFactory.createValueExpression(context, expressionText, Object.class);
        return expression.getValue(context);
    }

    /** Resolves the top-level names that are variables of the scope, and the process's macros by their parsers. */
    private static class VariableScopeElResolver extends ELResolver {

        /** The process's macros ("proc.initiator", "proc.<fork>$<node>ForkResult", ...). */
        private static final String PROC = "proc";
        /**
         * A private marker object: returning it for "proc" makes the next property step arrive
         * with base == PROC_MACROS. For example, "proc.initiator" becomes a single
         * getVariableValue call with "initiator".
         */
        private static final Object PROC_MACROS = new Object();

        private final VariableScope variableScope;

        VariableScopeElResolver(VariableScope variableScope) {
            this.variableScope = variableScope;
        }

        @Override
        public Object getValue(ELContext context, Object base, Object property) {
            // "model" is skipped even when the scope holds a variable of that name, so it always
            // reaches BusinessModelElResolver.
            if (base == null && property != null && !BusinessModelElResolver.MODEL_KEY.equals(property)
                    && variableScope.hasVariable(property.toString())) {
                context.setPropertyResolved(true);
                return variableScope.getVariable(property.toString());
            }
            // This check comes after the variable check, so a scope variable named proc hides the
            // macros.
            if (base == null && PROC.equals(property)) {
                context.setPropertyResolved(true);
                return PROC_MACROS;
            }
            if (base == PROC_MACROS) {
                context.setPropertyResolved(true);
                // a task's macros are those of its execution (a task's subject is parsed on the task)
                return ExpressionCalculatorUtil.getVariableValue(variableScope instanceof TaskEntity
                        ? ((TaskEntity) variableScope).getExecution() : variableScope, String.valueOf(property));
            }
            // Returning null without marking the property resolved lets the composite try the next
            // resolver.
            return null;
        }

        @Override
        public Class<?> getType(ELContext context, Object base, Object property) {
            return null;
        }

        @Override
        public void setValue(ELContext context, Object base, Object property, Object value) {
        }

        @Override
        public boolean isReadOnly(ELContext context, Object base, Object property) {
            // The resolver is read-only, which is why setValue does nothing.
            return true;
        }

        @Override
        public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
            return null;
        }

        @Override
        public Class<?> getCommonPropertyType(ELContext context, Object base) {
            return Object.class;
        }
    }
}
