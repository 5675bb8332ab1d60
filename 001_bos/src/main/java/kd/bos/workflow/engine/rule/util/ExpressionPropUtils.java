package kd.bos.workflow.engine.rule.util;

import kd.bos.workflow.engine.rule.expression.property.ExpressionProperty;
import java.util.List;

public class ExpressionPropUtils {

    private List<ExpressionProperty> functionProps;

    public List<ExpressionProperty> getFunctionProps() {
        return functionProps;
    }
}
