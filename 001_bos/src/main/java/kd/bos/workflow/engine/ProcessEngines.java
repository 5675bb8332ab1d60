/*
 * Keeps one process-wide registry of started engines by name. init builds a single engine from
 * ProcessEngineConfigurationImpl and registers it, at most once per process. getProcessEngine
 * calls init lazily on first use, so callers need no start-up step, then reads the map under its
 * own lock. An unknown name gives null.
 */
package kd.bos.workflow.engine;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * Starts the workflow engine once per process and keeps the started engines by name.
 */
public abstract class ProcessEngines {
    private static final Log log = LogFactory.getLog(ProcessEngines.class);

    private static final Map<String, ProcessEngine> processEngines = new HashMap<String, ProcessEngine>();
    /**
     * volatile so the unlocked check in getProcessEngine sees a flag set by init on another
     * thread; init checks it again under the class lock before building.
     */
    private static volatile boolean isInitialized = false;

    public static synchronized void init() {
        if (isInitialized) {
            return;
        }
        ProcessEngine processEngine = new ProcessEngineConfigurationImpl().buildProcessEngine();
        registerProcessEngine(processEngine);
        // Set only after registration, so a reader that sees true finds the engine in the map.
        isInitialized = true;
        log.info("workflow engine " + processEngine.getName() + " started");
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void registerProcessEngine(ProcessEngine processEngine) {
        synchronized (processEngines) {
            processEngines.put(processEngine.getName(), processEngine);
        }
    }

    public static ProcessEngine getProcessEngine(String processEngineName) {
        if (!isInitialized) {
            init();
        }
        synchronized (processEngines) {
            return processEngines.get(processEngineName);
        }
    }

    public static ProcessEngine getDefaultProcessEngine() {
        return getProcessEngine(ProcessEngineConfiguration.DEFAULT_ENGINE_NAME);
    }
}
