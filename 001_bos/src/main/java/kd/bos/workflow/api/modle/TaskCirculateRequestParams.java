/*
 * Models the batch circulation request as a serializable bean whose fields are marked required for
 * the open API. The fields line up with the arguments of IWorkflowService.taskCirculateForBatch,
 * except that the message stays a String here while that method takes an ILocaleString.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Request of circulating several tasks through the API: the tasks, the receivers, the sender and
 * the message (plain or multi-language JSON).
 */
@ApiModel
public class TaskCirculateRequestParams implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The required marks are annotations for the API layer; the setters themselves accept null.
     */
    @ApiParam(value = "任务ID", required = true)
    private List<Long> taskIds;

    @ApiParam(value = "传阅人ID", required = true)
    private List<Long> circulationUserIds;

    @ApiParam(value = "发送人ID", required = true)
    private Long senderUserId;

    /**
     * Turning this text into the ILocaleString the service takes happens outside this class.
     */
    @ApiParam(value = "传阅说明", required = true)
    private String circulationMsg;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<Long> getCirculationUserIds() {
        return circulationUserIds;
    }

    public void setCirculationUserIds(List<Long> circulationUserIds) {
        this.circulationUserIds = circulationUserIds;
    }

    public Long getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(Long senderUserId) {
        this.senderUserId = senderUserId;
    }

    public String getCirculationMsg() {
        return circulationMsg;
    }

    public void setCirculationMsg(String circulationMsg) {
        this.circulationMsg = circulationMsg;
    }
}
