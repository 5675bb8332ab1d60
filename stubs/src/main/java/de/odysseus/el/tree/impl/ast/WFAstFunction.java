/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package de.odysseus.el.tree.impl.ast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.PropertyNotFoundException;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.function.ArgsDescription;
import de.odysseus.el.misc.LocalMessages;
import de.odysseus.el.tree.Bindings;

/**
 * A function call of a workflow expression. The function's method takes the descriptions of the
 * call's arguments first, then the arguments. Each argument has an ArgsDescription (the method's
 * name, calculable), pushed on the WFElContext while the argument's value is read (for a property,
 * while its last property is read from the object before it) and popped after, for the resolver to
 * fill with the object and property the value comes from. An argument that is itself a call is left
 * to that call. The method gets its own descriptions, then those of the calls made within its
 * arguments.
 */
public class WFAstFunction extends AstFunction {

    public WFAstFunction(String name, int index, AstParameters params, boolean varargs) {
        super(name, index, params, varargs);
    }

    /** The descriptions come before the arguments. */
    @Override
    public int getParamCount() {
        return super.getParamCount() + 1;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        Method method = bindings.getFunction(getIndex());
        List<ArgsDescription> pushed = context instanceof WFElContext
                ? ((WFElContext) context).getPushedArgsDescriptions() : new ArrayList<>();
        int from = pushed.size();
        Class<?>[] types = method.getParameterTypes();
        List<ArgsDescription> descriptions = new ArrayList<>();
        Object[] values = new Object[types.length];
        values[0] = descriptions;
        for (int i = 1; i < types.length; i++) {
            ArgsDescription description = new ArgsDescription(method.getName(), true);
            descriptions.add(description);
            Object value = evalArgument(getParam(i - 1), description, bindings, context);
            values[i] = value == null && !types[i].isPrimitive() ? null : bindings.convert(value, types[i]);
        }
        for (ArgsDescription inner : new ArrayList<>(pushed.subList(from, pushed.size()))) {
            if (!descriptions.contains(inner)) {
                descriptions.add(inner);
            }
        }
        try {
            return method.invoke(null, values);
        } catch (IllegalAccessException e) {
            throw new ELException(LocalMessages.get("error.function.access", getName()), e);
        } catch (InvocationTargetException e) {
            throw new ELException(LocalMessages.get("error.function.invocation", getName()), e.getCause());
        }
    }

    private Object evalArgument(AstNode arg, ArgsDescription description, Bindings bindings, ELContext context) {
        if (!(context instanceof WFElContext) || arg instanceof AstFunction) {
            return arg.eval(bindings, context);
        }
        Object base = arg instanceof AstProperty ? ((AstProperty) arg).getPrefix().eval(bindings, context) : null;
        ((WFElContext) context).pushArgsDescription(description);
        try {
            if (!(arg instanceof AstProperty)) {
                return arg.eval(bindings, context);
            }
            if (base == null) {
                return null;
            }
            Object property = ((AstProperty) arg).getProperty(bindings, context);
            context.setPropertyResolved(false);
            Object value = context.getELResolver().getValue(context, base, property);
            if (!context.isPropertyResolved()) {
                throw new PropertyNotFoundException(LocalMessages.get("error.property.property.notfound", property, base));
            }
            return value;
        } finally {
            ((WFElContext) context).popArgsDescription();
        }
    }
}
