/*
 * Reads and writes participant links in wf_participant. Task lookups build filters on taskid, type
 * and, when given, userid; a delegation is told apart by delegateid. Inserting also records the
 * link in history. Deleting by task goes link by link with events, while deleting by process
 * instance is a single filtered delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.MapParamsMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity> implements IdentityLinkEntityManager {

    public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
        return IdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_participant";
    }

    @Override
    public String getSelectFields() {
        // Column list for every lookup that takes no field list; a caller that passes its own list
        // gets only those columns filled.
        return "id,type,userid,taskid,processinstanceid,processdefid,ownerid,transferopinion,parenttaskid,priority,username,ispublic,compositetaskid,usernameformatter,delegateid,display,trustname,trustnameformat,currentsubject,readtime";
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
        return findIdentityLinksByTaskId(taskId, getSelectFields());
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String fields) {
        // An exact match on taskid.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "=", taskId) }, fields, null);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] taskIds) {
        // One query with "in", so the caller gets the links of all the tasks without one query per
        // task.
        return findByQueryFilters(new QFilter[] { new QFilter("taskid", "in", taskIds) }, getSelectFields(), null);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        return findByQueryBuilder(taskUserTypeQuery(taskId, userId, type));
    }

    @Override
    public List<IdentityLinkEntity> findUnDelegateIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> queryBuilder = taskUserTypeQuery(taskId, userId, type);
        // A link counts as not delegated when delegateid is null or 0, so both cases are needed; a
        // row holding 0 would be missed by "is null" alone.
        queryBuilder.addFilters(new QFilter("delegateid", "is null", null).or(new QFilter("delegateid", "=", 0L)));
        return findByQueryBuilder(queryBuilder);
    }

    @Override
    public List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type) {
        // The opposite test: delegateid must be both not null and not 0 for the link to count as
        // made by a delegation.
        return findByQueryBuilder(createQueryBuilder().addFilter("taskid", taskId).addFilter("ownerid", ownerId)
                .addFilter("type", type).addFilter("delegateid", "is not null", null).addFilter("delegateid", "!=", 0L));
    }

    /**
     * A new link is stamped with its creation time and also kept in the history (wf_hiparticipant), where
     * the handled and coordinate checks look.
     */
    @Override
    public void insert(IdentityLinkEntity identityLink, boolean fireCreateEvent) {
        // Only a missing date is stamped, so a creation date set by the caller is kept.
        if (identityLink.getCreateDate() == null) {
            identityLink.getDynamicObject().set("createdate", getClock().getCurrentTime());
        }
        // The base insert runs first and the history record comes after it, so history only gets a
        // link that has gone through the normal insert.
        super.insert(identityLink, fireCreateEvent);
        getHistoryManager().recordIdentityLinkCreated(identityLink);
    }

    @Override
    public IdentityLinkEntity involveUser(ExecutionEntity processInstance, Long userId, String type) {
        // The lookup does not filter on task, so any existing link of this instance, user and type
        // counts, including one that also carries a task id.
        IdentityLinkEntity identityLink = findOneByCondition(createQueryBuilder()
                .addFilter("processinstanceid", processInstance.getId()).addFilter("userid", userId)
                .addFilter("type", type));
        if (identityLink != null) {
            return identityLink;
        }
        identityLink = create();
        identityLink.setProcessInstanceId(processInstance.getId());
        // The new link takes both ids from the process instance; its task id is not set here.
        identityLink.setProcessDefId(processInstance.getProcessDefinitionId());
        identityLink.setUserId(userId);
        identityLink.setType(type);
        insert(identityLink);
        return identityLink;
    }

    @Override
    public void deleteIdentityLinksByTask(TaskEntity task) {
        // Loads each link with the full select list before deleting it, so every delete fires its
        // own event.
        for (IdentityLinkEntity identityLink : findIdentityLinksByTaskId(task.getId())) {
            deleteIdentityLink(identityLink, true);
        }
    }

    @Override
    public void deleteIdentityLink(IdentityLinkEntity identityLink, boolean fireDeleteEvent) {
        delete(identityLink, fireDeleteEvent);
    }

    private EntityQueryBuilder<IdentityLinkEntity> taskUserTypeQuery(Long taskId, Long userId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> queryBuilder = createQueryBuilder().addFilter("taskid", taskId).addFilter("type", type);
        // A null or 0 user leaves the user filter out. For example, taskUserTypeQuery(5L, 0L, "x")
        // filters only on taskid = 5 and type = "x", which returns every user's link of that type.
        if (userId != null && userId.longValue() != 0L) {
            queryBuilder.addFilter("userid", userId);
        }
        return queryBuilder;
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type) {
        // Passing null as the user is what makes this return all users.
        return findByQueryBuilder(taskUserTypeQuery(taskId, null, type));
    }

    @Override
    public void deleteIdentityLinksByProcessInstanceId(Long processInstanceId) {
        // A single filtered delete; the links are not loaded and no per-link delete event is
        // fired.
        deleteByFilters(new QFilter("processInstanceId", "=", processInstanceId));
    }

    /**
     * Empty anonymous subclass of MapParamsMatcher; getList uses it to compare links held in the
     * cache with paramMap when checkCache is set.
     */
    private final MapParamsMatcher<IdentityLinkEntity> filtersMatcher = new MapParamsMatcher<IdentityLinkEntity>() {
    };

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Map<String, Object> paramMap,
            boolean checkCache) {
        return getList(createQueryBuilder().addFilters(filters), filtersMatcher, paramMap, checkCache);
    }
}
