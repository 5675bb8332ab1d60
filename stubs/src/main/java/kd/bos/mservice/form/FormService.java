/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.mservice.form;

import java.util.Map;

/** Form operations that a service runs on an open page. */
public interface FormService {
    /** Runs the operation on the page's data with the variables; returns its result. */
    Object invokeOperationFromService(String pageId, String operationKey, Map<String, Object> variables);
}
