/*
 * Turns two raw configuration-center values into an integer and a flag. The class keeps no copy of
 * either value, so each call asks WfConfigurationUtil again.
 */
package kd.bos.bec.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * Settings of the event center, read from the configuration center (wf_confcenter) like the other
 * engine settings; a missing or unreadable value gives the default.
 */
public class BecSystemParamterUtils {
    private static Log logger = LogFactory.getLog(BecSystemParamterUtils.class);
    private static final String KEY_RETENTIONTIME = "bec.config.retentionTime";
    private static final String KEY_MUTEXCHECKFOROPERATIONS = "bec.config.mutexCheckForOperations";
    private static final int DEFAULT_RETENTIONTIME = 30;

    private BecSystemParamterUtils() {
    }

    /** Days the finished event jobs and their logs are kept. */
    public static Integer getRetentionTime() {
        Object val = WfConfigurationUtil.getConfigCenterVal(KEY_RETENTIONTIME);
        if (val != null) {
            try {
                // The value is trimmed first, so " 45 " gives 45, while "abc" is logged at info
                // level and the 30-day default is returned.
                return Integer.valueOf(String.valueOf(val).trim());
            } catch (NumberFormatException e) {
                logger.info(String.format("%s is not a number: %s", KEY_RETENTIONTIME, val));
            }
        }
        return DEFAULT_RETENTIONTIME;
    }

    /** Whether operations run by the event center keep the operation mutex and strict checks. */
    public static boolean isMutexCheckForOperations() {
        Object val = WfConfigurationUtil.getConfigCenterVal(KEY_MUTEXCHECKFOROPERATIONS);
        // A missing value means true. Otherwise only "true" in any letter case, after trimming,
        // gives true, so " TRUE " is true and "yes" or "1" is false.
        return val == null || Boolean.parseBoolean(String.valueOf(val).trim());
    }
}
