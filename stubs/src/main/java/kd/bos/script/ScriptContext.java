/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.script;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** The globals of a script run; modules put Java classes into it. */
public class ScriptContext {
    private final Scriptable scope;

    ScriptContext(Scriptable scope) {
        this.scope = scope;
    }

    /**
     * Loads module files from the class path: each line names a Java class that scripts then use
     * under its simple name ("#" starts a comment).
     */
    public void require(String[] modules) {
        for (String module : modules) {
            String path = module.startsWith("/") ? module.substring(1) : module;
            InputStream in = ScriptContext.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                throw new IllegalArgumentException("No script module " + module);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    Class<?> type = Class.forName(line);
                    ScriptableObject.putProperty(scope, type.getSimpleName(), new NativeJavaClass(scope, type));
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot load script module " + module + ": " + e, e);
            }
        }
    }
}
