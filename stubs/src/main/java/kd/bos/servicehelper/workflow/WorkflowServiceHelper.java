/* Stand-in for the host platform: a plain working replacement, not the platform itself. */
package kd.bos.servicehelper.workflow;

import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

/** The workflow service as other applications call it (the workflow application's WorkflowService). */
public class WorkflowServiceHelper {
    private static final String WORKFLOW_FACTORY = "kd.bos.workflow.service.impl.ServiceFactory";

    private WorkflowServiceHelper() {
    }

    private static Object invoke(String methodName, Object... params) {
        return ServiceLookup.lookup(DispatchService.class, "wf").invoke(WORKFLOW_FACTORY, "WorkflowService", methodName, params);
    }

    /** A new, unsaved approval comment of the workflow. */
    @SuppressWarnings("unchecked")
    public static <T> T createNewComment() {
        return (T) invoke("createNewComment");
    }

    public static void addComment(Object comment) {
        invoke("addComment", comment);
    }

    public static void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        invoke("completeTask", taskId, userId, decOptionNumber, auditMessage);
    }

    /** Shows the flow chart of the bill's process on the page (default style, the running process). */
    public static void viewFlowchart(String pageId, Object billId) {
        invoke("viewFlowchart", pageId, null, billId, null);
    }
}
