/*
 * Models one coordination request as a serializable bean with API-required fields. It matches the
 * taskCoordinate overload that takes an owner id, except that the message is a String here and
 * that method takes an ILocaleString.
 */
package kd.bos.workflow.api.modle;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Request of a task coordination through the API: who asks, whom, and the message.
 */
@ApiModel
public class TaskCoordinateRequestParams implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "任务ID", required = true)
    private Long taskId;

    @ApiParam(value = "协办人ID", required = true)
    private List<Long> userIds;

    @ApiParam(value = "协办说明", required = true)
    private String coordinateMsg;

    /**
     * A primitive boolean, so an absent value reads as false. The accessors isPublic and setPublic
     * follow the bean pattern, giving the property the name public.
     */
    @ApiParam(value = "是否公开", required = true)
    private boolean isPublic;

    /**
     * Boxed, so unlike isPublic it can be null when not sent.
     */
    @ApiParam(value = "请求人ID", required = true)
    private Long ownerId;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getCoordinateMsg() {
        return coordinateMsg;
    }

    public void setCoordinateMsg(String coordinateMsg) {
        this.coordinateMsg = coordinateMsg;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }
}
