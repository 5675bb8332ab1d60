/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) { logger.log(Level.INFO, msg); }
            public void info(String msg, Throwable e) { logger.log(Level.INFO, msg, e); }
            public void debug(String msg) { logger.log(Level.FINE, msg); }
            public void warn(String msg) { logger.log(Level.WARNING, msg); }
            public void warn(String msg, Throwable e) { logger.log(Level.WARNING, msg, e); }
            public void error(String msg) { logger.log(Level.SEVERE, msg); }
            public void error(String msg, Throwable e) { logger.log(Level.SEVERE, msg, e); }
            public void error(Throwable e) { logger.log(Level.SEVERE, String.valueOf(e), e); }
            public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
            public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
        };
    }
}
