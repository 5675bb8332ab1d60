/*
 * Turns coordinate and coordinate-transfer events into message quantity summary updates. onEvent
 * dispatches on the event's concrete type, and events of any other type are ignored. Both paths
 * call updateTaskQuantitySummaryWhenCoordinate: a coordination request passes its initiators and
 * no transfer ids, and a transfer passes transfer ids and no initiators. The class also publishes
 * string constants whose values repeat their names in camel case, such as "taskId" and
 * "taskCoordinateReply".
 */
package kd.bos.workflow.engine.task.center;

import java.util.List;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.CoordinateTaskEvent;
import kd.bos.workflow.engine.delegate.event.CoordinateTransferTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.task.TaskCoordinateScene;

/**
 * 协调/转审监听器
 *
 */
public class TaskCoordinateListener implements ActivitiEventListener {

	/**
	 * Key constants. Any code comparing against them must use these exact, case-sensitive values.
	 */
	public static final String TYPE = "type";
	public static final String TASKID = "taskId";
	public static final String USERIDS = "userIds";
	public static final String BILLTYPE = "billType";
	public static final String COORDINATEROWNERID = "coordinaterOwnerId";
	public static final String COORDINATEROWNERIDS = "coordinaterOwnerIds";
	public static final String COORDINATERWITHDRAWID = "coordinaterWithdrawId";
	public static final String COORDINATERTRANFERIDS = "coordinaterTranferIds";
	public static final String COORDINATERIDS = "coordinaterIds";

	public static final String COORDINATEMSG = "coordinateMsg";

	/**
	 * Action names: a reply, a transfer and a request, plus a withdraw form for the coordination,
	 * the request and the transfer.
	 */
	public static final String TASKCOORDINATEREPLY = "taskCoordinateReply";
	public static final String TASKCOORDINATETRANFER = "taskCoordinateTranfer";
	public static final String TASKCOORDINATEREQUEST = "taskCoordinateRequest";
	public static final String TASKCOORDINATEWITHDRAW = "taskCoordinateWithdraw";
	public static final String TASKCOORDINATEREQUESTWITHDRAW = "taskCoordinateRequestWithdraw";
	public static final String TASKCOORDINATETRANFERWITHDRAW = "taskCoordinateTranferWithdraw";

	@Override
	public void onEvent(ActivitiEvent event) {
		// CoordinateTaskEvent is tested first. An event matching neither type passes through with
		// no effect.
		if (event instanceof CoordinateTaskEvent) {
			CoordinateTaskEvent coordinateTaskEvent = (CoordinateTaskEvent) event;
			updateCoordinateTaskQuantitySummary(coordinateTaskEvent);
		} else if (event instanceof CoordinateTransferTaskEvent) {
			CoordinateTransferTaskEvent coordinateTransferTaskEvent = (CoordinateTransferTaskEvent) event;
			updateCoordinateTransferTaskQuantitySummary(coordinateTransferTaskEvent);
		}
	}
	
	/**
	 * 协调时更新消息数量汇总，转审人为null
	 */
	private void updateCoordinateTaskQuantitySummary(CoordinateTaskEvent coordinateTaskEvent) {
		TaskEntity taskEntity=coordinateTaskEvent.getTaskEntity();
		List<Long> coordinateInitiatorIds = coordinateTaskEvent.getCoordinateInitiatorIds();
		List<Long> coordinateUserIds = coordinateTaskEvent.getCoordinateUserIds();
		TaskCoordinateScene coordinateScene=coordinateTaskEvent.getCoordinateScene();
		// The initiators are passed and the transfer list is null. Together with the scene, this
		// tells the shared routine that this is a plain coordination.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenCoordinate(taskEntity,coordinateInitiatorIds,
				coordinateUserIds,null,coordinateScene);
	}

	/**
	 * 协调转交时更新消息数量汇总，协调发起人为null
	 */
	private void updateCoordinateTransferTaskQuantitySummary(CoordinateTransferTaskEvent coordinateTransferTaskEvent) {
		TaskEntity taskEntity=coordinateTransferTaskEvent.getTaskEntity();
		List<Long> coordinateUserIds = coordinateTransferTaskEvent.getCoordinateUserIds();
		List<Long> coordinateTransferIds = coordinateTransferTaskEvent.getCoordinateTransferIds();
		TaskCoordinateScene coordinateScene = coordinateTransferTaskEvent.getCoordinateScene();
		// This is the mirror of the request path: the initiators are null and the transfer ids are
		// filled, so the same routine sees a transfer.
		MessageQuantitySummaryUtils.updateTaskQuantitySummaryWhenCoordinate(taskEntity,null,
				coordinateUserIds,coordinateTransferIds,coordinateScene);
	}

	@Override
	public boolean isFailOnException() {
		// False keeps a summary failure from failing the coordination command itself.
		return false;
	}

}
