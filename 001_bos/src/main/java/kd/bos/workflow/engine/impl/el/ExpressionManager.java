package kd.bos.workflow.engine.impl.el;

import javax.el.ExpressionFactory;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;
import kd.bos.workflow.engine.delegate.Expression;

/** Turns expression texts (${...}) into expressions evaluated against a variable scope. */
public class ExpressionManager {

    private final ExpressionFactory expressionFactory = new ExpressionFactoryImpl();

    public Expression createExpression(String expression) {
        String text = expression == null ? "" : expression.trim();
        // parsed once here so that a malformed text fails when it is created
        expressionFactory.createValueExpression(new SimpleContext(), text, Object.class);
        return new JuelExpression(text, expressionFactory);
    }
}
