/*
 * Makes expressions from texts. Each text is first parsed against a context with the shared
 * functions bound, so a malformed one fails at once, and is then wrapped with the factory for
 * later evaluation. One factory serves every expression of a manager.
 */
package kd.bos.workflow.engine.impl.el;

import java.util.List;

import javax.el.ExpressionFactory;

import de.odysseus.el.WFExpressionFactoryImpl;
import de.odysseus.el.util.SimpleContext;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.el.functions.collection.CollectionFunctionParser;

/** Turns expression texts (${...}) into expressions evaluated against a variable scope. */
public class ExpressionManager {

    private final ExpressionFactory expressionFactory = new WFExpressionFactoryImpl();

    public Expression createExpression(String expression) {
        // Null is treated as an empty text, and surrounding spaces are cut before parsing.
        String text = expression == null ? "" : expression.trim();
        // parsed once here so that a malformed text fails when it is created
        expressionFactory.createValueExpression(bindFunctions(new SimpleContext()), text, Object.class);
        // The parse result above is discarded; only the text and the factory are handed on.
        return new JuelExpression(text, expressionFactory);
    }

    /**
     * The functions the expressions call: the collection functions of an entry's field
     * (sum(model.entryentity.amount), count(...), ...) and the formatters that
     * ExpressionCalculatorUtil.parseValue wraps a subject's values in.
     */
    static <T extends SimpleContext> T bindFunctions(T context) {
        // Each function is found by reflection; a missing method turns into an
        // IllegalStateException.
        try {
            Class<CollectionFunctionParser> functions = CollectionFunctionParser.class;
            // The empty prefix lets expressions call the functions without a namespace, such as
            // sum(...); each collection function takes two lists.
            context.setFunction("", "sum", functions.getMethod("getSumFuncParseVal", List.class, List.class));
            context.setFunction("", "avg", functions.getMethod("getAvgFuncParseVal", List.class, List.class));
            context.setFunction("", "max", functions.getMethod("getMaxFuncParseVal", List.class, List.class));
            context.setFunction("", "min", functions.getMethod("getMinFuncParseVal", List.class, List.class));
            context.setFunction("", "first", functions.getMethod("getFirstFuncParseVal", List.class, List.class));
            context.setFunction("", "count", functions.getMethod("getCountFuncParseVal", List.class, List.class));
            context.setFunction("", "amountdateformat", FormatFunctions.class.getMethod("formatAmountDate", List.class, Object.class));
            context.setFunction("", "standardformat", FormatFunctions.class.getMethod("formatStandardAmountDate", List.class, Object.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        // The same context is returned, typed as the caller's subtype.
        return context;
    }
}
