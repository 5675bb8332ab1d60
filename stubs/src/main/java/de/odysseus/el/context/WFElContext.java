/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package de.odysseus.el.context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELResolver;

import de.odysseus.el.function.ArgsDescription;
import de.odysseus.el.util.SimpleContext;

/**
 * The evaluation context of a workflow expression: besides the resolver it keeps the expression
 * and property being evaluated, log lines, the type of the last object property read and the
 * descriptions of the function calls under way (and every description pushed, in order), and the
 * extra parameters of macro properties by key.
 */
public class WFElContext extends SimpleContext {
    private final List<String> logMsg = new ArrayList<>();
    private final Deque<ArgsDescription> argsDescriptions = new ArrayDeque<>();
    private final List<ArgsDescription> pushedArgsDescriptions = new ArrayList<>();
    private String currentExpression;
    private String currentProp;
    private Object expLeftLastDynObjPropType;
    private final Map<String, Object> marcoExtPropParams = new HashMap<>();

    public WFElContext(ELResolver resolver) {
        super(resolver);
    }

    public List<String> getLogMsg() {
        return logMsg;
    }

    public String getCurrentExpression() {
        return currentExpression;
    }

    public void setCurrentExpression(String currentExpression) {
        this.currentExpression = currentExpression;
    }

    public String getCurrentProp() {
        return currentProp;
    }

    public void setCurrentProp(String currentProp) {
        this.currentProp = currentProp;
    }

    public Object getExpLeftLastDynObjPropType() {
        return expLeftLastDynObjPropType;
    }

    public void setExpLeftLastDynObjPropType(Object expLeftLastDynObjPropType) {
        this.expLeftLastDynObjPropType = expLeftLastDynObjPropType;
    }

    public void pushArgsDescription(ArgsDescription argsDescription) {
        argsDescriptions.push(argsDescription);
        pushedArgsDescriptions.add(argsDescription);
    }

    public List<ArgsDescription> getPushedArgsDescriptions() {
        return pushedArgsDescriptions;
    }

    public ArgsDescription peekArgsDescription() {
        return argsDescriptions.peek();
    }

    public ArgsDescription popArgsDescription() {
        return argsDescriptions.poll();
    }

    public Object getMarcoExtPropParam(String key) {
        return marcoExtPropParams.get(key);
    }

    public void removeMarcoExtPropParam(String key) {
        marcoExtPropParams.remove(key);
    }
}
