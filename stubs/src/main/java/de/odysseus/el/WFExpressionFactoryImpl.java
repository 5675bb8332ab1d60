/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package de.odysseus.el;

import java.util.Properties;

import de.odysseus.el.tree.TreeBuilder;
import de.odysseus.el.tree.impl.Builder;
import de.odysseus.el.tree.impl.Parser;
import de.odysseus.el.tree.impl.ast.AstFunction;
import de.odysseus.el.tree.impl.ast.AstParameters;
import de.odysseus.el.tree.impl.ast.WFAstFunction;

/** The expression factory of workflow expressions: their function calls describe their arguments (WFAstFunction). */
public class WFExpressionFactoryImpl extends ExpressionFactoryImpl {

    @Override
    protected TreeBuilder createTreeBuilder(Properties properties, Builder.Feature... features) {
        return new Builder(features) {
            private static final long serialVersionUID = 1L;

            @Override
            protected Parser createParser(String expression) {
                return new Parser(this, expression) {
                    @Override
                    protected AstFunction createAstFunction(String name, int index, AstParameters params) {
                        return new WFAstFunction(name, index, params, context.isEnabled(Builder.Feature.VARARGS));
                    }
                };
            }
        };
    }
}
