package kd.bos.workflow.engine;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * This interface resolves archive route keys, either for one business key or for an entity
 * filtered by conditions or by a time range.
 */
public interface ArchiveService {

    String ROUTEKEY = "routeKey";

    String ARCHIVEROUTEKEY = "archiveRouteKey";

    //流程实例归档信息实体
    String ENTITY_HIPROCINST = "wf_hiprocinst";
    //流程评论归档信息实体
    String ENTITY_HICOMMENT = "wf_hicomment";
    //流程任务归档信息实体
    String ENTITY_HITASKINST = "wf_hitaskinst";

    //流程业务主键
    String FIELD_HIPROCINST_BUSINESSKEY = "fbusinessKey";
    //流程任务ID
    String FIELD_HICOMMENT_TASKID = "ftaskid";
    //流程任务处理人
    String FIELD_HITASK_ASSIGNEEID = "fassigneeid";


    /**
     * This resolves the implementation through ServiceFactory on every call; nothing is cached
     * here.
     */
    public static ArchiveService create() {
        return ServiceFactory.getService(ArchiveService.class);
    }

    /**
     * 注入当前流程实例对应的路由信息
     *
     * @param busKey 业务主键
     */
    public void injectArchiveRouteInfo(String busKey);

    /**
     * 注入自定条件流程实例对应的路由信息
     *
     * @param busKey   业务主键
     * @param archiveCond 归档条件
     */
    public String injectArchiveRouteInfo(String busKey, ArchiveRouteIndexCondition archiveCond);

    /**
     * 查询指定条件实例对应的归档库路由
     *
     * @param entityId    所属实体ID
     * @param condList    路由条件列表
     * @return 归档库路由列表
     */
    public List<String> getArchiveRouteKeys(String entityId, List<ArchiveRouteIndexCondition> condList);

    /**
     * 查询指定时间范围实例对应的归档库路由
     *
     * @param entityId    所属实体ID
     * @param startTime    起始时间
     * @param endTime    结束时间
     * @return 归档库路由列表
     */
    public List<String> getArchiveRouteKeys(String entityId, Date startTime, Date endTime);

}
