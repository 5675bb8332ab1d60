package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity>
        implements HistoricIdentityLinkEntityManager {

    public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
        return HistoricIdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiparticipant";
    }

    @Override
    public String getSelectFields() {
        return "id,type,userId,taskId,processInstanceId,processDefId,ownerId,transferOpinion,subscribesign,parenttaskid,endTime,durationInMillis,priority,username,usernameformatter,compositetaskid,delegateid,display,trustname,currentsubject,readtime";
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByParentTaskId(Long parentTaskId) {
        return findByQueryFilters(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId) {
        return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("userId", "=", userId) });
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId,
            String type) {
        return findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId), new QFilter("userId", "=", userId),
                new QFilter("type", "=", type) });
    }

    @Override
    public List<Long> findParticipantsByParentTaskIdAndSubscribe(Long parentTaskId, boolean subscribe) {
        List<Long> userIds = new ArrayList<>();
        for (HistoricIdentityLinkEntity link : findByQueryFilters(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId),
                new QFilter("subscribesign", "=", subscribe) }, "id,userId", null)) {
            if (!userIds.contains(link.getUserId())) {
                userIds.add(link.getUserId());
            }
        }
        return userIds;
    }
}
