/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.script;

import java.util.function.Consumer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Runs JavaScript (with the Rhino engine), one executor per thread: init names what each run
 * loads, begin starts a run with fresh globals, exec runs a script, call calls a function that a
 * script defined (a dotted path such as "plugin.run"), end finishes the run.
 */
public class ScriptExecutor {
    private static final ThreadLocal<ScriptExecutor> EXECUTORS = ThreadLocal.withInitial(ScriptExecutor::new);
    private Consumer<ScriptContext> initializer;
    private Context context;
    private Scriptable scope;

    private ScriptExecutor() {
    }

    public static ScriptExecutor getOrCreate() {
        return EXECUTORS.get();
    }

    public void init(Consumer<ScriptContext> initializer) {
        this.initializer = initializer;
    }

    public void begin() {
        context = Context.enter();
        scope = context.initStandardObjects();
        if (initializer != null) {
            initializer.accept(new ScriptContext(scope));
        }
    }

    public void exec(String script) {
        context.evaluateString(scope, script, "script", 1, null);
    }

    public Object call(String functionPath, Object... args) {
        Scriptable owner = scope;
        Object target = scope;
        for (String name : functionPath.split("\\.")) {
            if (!(target instanceof Scriptable)) {
                throw new IllegalArgumentException("No script function " + functionPath);
            }
            owner = (Scriptable) target;
            target = owner.get(name, owner);
        }
        if (!(target instanceof Function)) {
            throw new IllegalArgumentException("No script function " + functionPath);
        }
        Object[] jsArgs = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < jsArgs.length; i++) {
            jsArgs[i] = Context.javaToJS(args[i], scope);
        }
        Object result = ((Function) target).call(context, scope, owner, jsArgs);
        return result == Undefined.instance ? null : Context.jsToJava(result, Object.class);
    }

    public void end() {
        if (context != null) {
            Context.exit();
            context = null;
            scope = null;
        }
    }
}
