/*
 * Calls workflow API services by class name through HostExample, the way the platform's host runs
 * them, and checks the error code of each ApiResult. A history task 6601 with one comment is set
 * up first, so the comment lookup has exactly one row to return.
 */
package kd.bos.workflow.api;

import static kd.bos.workflow.engine.impl.EngineRunSupport.row;
import static kd.bos.workflow.engine.impl.EngineRunSupport.startEngine;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.HostExample;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.WorkflowService;

/**
 * API services called as the platform calls them reach the workflow service under IWorkflowService:
 * good input gets its result, an empty value 400, input the service cannot read an error answer (400 for a value
 * of another form).
 */
class WorkflowApiServicesTest {
    /**
     * The host's printed output goes to an in-memory buffer that nothing reads.
     */
    private final HostExample host = new HostExample(new PrintStream(new ByteArrayOutputStream()));

    /**
     * Prefixes the simple service name with the kd.bos.workflow.api package and passes it with the
     * JSON to callApi.
     */
    private ApiResult call(String service, String json) throws Exception {
        return (ApiResult) host.callApi("kd.bos.workflow.api." + service, json);
    }

    @Test
    void apiServicesAnswerThroughTheWorkflowService() throws Exception {
        startEngine("7");
        // Saves history task 6601, which both the comment and the lookup below refer to.
        SaveServiceHelper.save(new DynamicObject[] {row("wf_hitaskinst", 6601L)});
        CommentEntityImpl comment = new CommentEntityImpl();
        comment.setTaskId(6601L);
        comment.setUserId(7L);
        comment.setType("comment");
        ((WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class)).addComment(comment);

        ApiResult comments = call("GetCommentsByTaskIdApiService", "{\"taskId\":\"6601\"}");
        // Error code "0" marks success, and the data is the list of comments, one here.
        assertEquals("0", comments.getErrorCode());
        assertEquals(1, ((List<?>) comments.getData()).size());
        // An empty taskId is answered with 400 rather than with an empty list.
        assertEquals("400", call("GetCommentsByTaskIdApiService", "{\"taskId\":\"\"}").getErrorCode());
        // a JSON object reaches the add-sign service, which answers on the add-sign type
        ApiResult addSign = call("AddSignByAdminApiService",
            "{\"procinstId\":\"1\",\"activityId\":\"audit\",\"addSignInfo\":{\"userIds\":\"8\",\"addSignType\":\"x\"}}");
        assertEquals("0", addSign.getErrorCode());
        assertEquals("加签方式不对,请验证。", addSign.getData());
        // what the services cannot read is answered with the error, not thrown: the batch agree answers its own
        // failure (500), a value of another form than the service reads (a number for a text) is a bad request
        assertEquals("500", call("BatchAgreeTaskApiService", "{\"taskids\":\"abc\"}").getErrorCode());
        assertEquals("400", call("GetPreComputorRecordApiService", "{\"procInstId\":6601}").getErrorCode());
    }
}
