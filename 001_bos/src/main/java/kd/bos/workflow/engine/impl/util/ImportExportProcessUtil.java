package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks and data handling of process import and export.
 */
public class ImportExportProcessUtil {

    private ImportExportProcessUtil() {
    }

    /**
     * Stops an import whose process has the number of an existing process of another type
     * (among the process definitions for a scheme import, among the models for a model import).
     */
    public static void checkProcessTypeConsistent(String number, String type, boolean isScheme) {
        String entity = isScheme ? "wf_processdefinition" : "wf_model";
        QFilter[] filters = new QFilter[]{new QFilter("key", "=", number), new QFilter("type", "!=", type)};
        if (QueryServiceHelper.exists(entity, filters)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                "A process numbered %s of another process type already exists, it cannot be imported.",
                "ImportExportProcessUtil_0", "bos-wf-engine", new Object[0]), number));
        }
    }
}
