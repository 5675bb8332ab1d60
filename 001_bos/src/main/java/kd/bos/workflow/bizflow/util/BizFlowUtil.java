package kd.bos.workflow.bizflow.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class BizFlowUtil {

    /**
     * Removes the task's to-do message for every user linked to the task; nothing for an empty
     * task id or a task without users.
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        List<Long> userIds = new ArrayList<>(identityLinks.size());
        for (IdentityLinkEntity identityLink : identityLinks) {
            userIds.add(identityLink.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }

    /**
     * The display name of an entity, kept in the given map so each entity is looked up once; the
     * number itself when the entity has no metadata.
     */
    public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
        String name = entityMap.get(entityNumber);
        if (name == null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            name = entityType != null && entityType.getDisplayName() != null
                    ? entityType.getDisplayName().getLocaleValue() : entityNumber;
            entityMap.put(entityNumber, name);
        }
        return name;
    }

    /**
     * The business keys as numbers, for entities whose primary key is a long.
     */
    public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
        List<Long> keys = new ArrayList<>(businessKeys.size());
        for (String businessKey : businessKeys) {
            keys.add(Long.valueOf(businessKey));
        }
        return keys;
    }
}
