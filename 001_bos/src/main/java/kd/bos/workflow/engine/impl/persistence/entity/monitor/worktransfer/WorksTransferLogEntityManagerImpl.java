/*
 * Builds and inserts one work-transfer log row for each call to insertWorksTransferLog. The row is
 * filled in a fixed order: first the task, which can also supply a missing process definition id,
 * then the process definition, then the role, then the original and new auditors. Ids and names
 * are cut to 2000 characters. The batch message and auditor names are localized strings assembled
 * from user names looked up through WfUtils. Creator and modifier are both set to the current
 * request user.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class WorksTransferLogEntityManagerImpl extends AbstractEntityManager<WorksTransferLogEntity> implements WorksTransferLogEntityManager {

    public WorksTransferLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends WorksTransferLogEntity> getManagedEntityClass() {
        return WorksTransferLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,batchnomsg,number,name,procversion,billno,taskid,processdefinitionid,roleid,origauditorid,origauditorname"
            + ",newauditorid,newauditorname,type,activityid,activityname,creatorid,createdate,modifierid,modifydate";
    }

    @Override
    public void insertWorksTransferLog(Long origAuditorId, String newAuditorIds, Long taskId, Long procDefId, Long roleId, String activityId, String transferType) {
        WorksTransferLogEntity worksTransferLogEntity = create();

        ILocaleString batchNoMsg = getBatchNoMsg();
        // If the current user's name is empty, getBatchNoMsg returns an empty string, and the
        // batch message is left unset.
        if (!WfUtils.isEmpty(batchNoMsg)) {
            worksTransferLogEntity.setBatchNoMsg(batchNoMsg);
        }
        // The task step must run first: its return value replaces procDefId when the caller passed
        // none, and the activity id it sets stops the next step from overwriting it.
        procDefId = setTaskWorksTransferLog(taskId, procDefId, worksTransferLogEntity);
        setProcDefWorksTransferLog(procDefId, activityId, worksTransferLogEntity);
        // The role step runs last, so when both a process definition and a role are found, the
        // role's number and name overwrite the ones set from the definition.
        setRoleWorksTransferLog(roleId, worksTransferLogEntity);

        worksTransferLogEntity.setOrigAuditorId(origAuditorId);
        ILocaleString origAuditorName = WfUtils.findUserName(origAuditorId);
        if (!WfUtils.isEmpty(origAuditorName)) {
            worksTransferLogEntity.setOrigAuditorName(origAuditorName);
        }

        // The id list is cut at 2000 characters by itself, so the stored ids and the stored names
        // can end at different entries.
        worksTransferLogEntity.setNewAuditorId(WfUtils.subStringForMax(newAuditorIds, 2000));
        ILocaleString newAuditorName = getNewAuditorName(newAuditorIds);
        worksTransferLogEntity.setNewAuditorName(WfUtils.subILocaleString(newAuditorName, 2000));

        worksTransferLogEntity.setType(transferType);
        // RequestContext supplies the user id, which is parsed with Long.valueOf and used for both
        // creator and modifier.
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        worksTransferLogEntity.setCreatorId(currentUserId);
        worksTransferLogEntity.setModifierId(currentUserId);
        insert(worksTransferLogEntity);
    }


    /**
     * Returns procDefId unchanged unless it was empty and the task exists, in which case the
     * task's process definition id is returned. The task id is recorded even when no task row is
     * found.
     */
    private Long setTaskWorksTransferLog(Long taskId, Long procDefId, WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(taskId)) {
            worksTransferLogEntity.setTaskId(taskId);
            TaskEntity task = getTaskEntityManager().findById(taskId);
            if (task != null) {
                worksTransferLogEntity.setBillNo(task.getBillNo());
                worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(task.getTaskDefinitionKey(), 2000));
                worksTransferLogEntity.setActivityName(WfUtils.subILocaleString(task.getName(), 2000));
                if (WfUtils.isEmpty(procDefId)) {
                    procDefId = task.getProcessDefinitionId();
                }
            }
        }
        return procDefId;
    }

    private void setProcDefWorksTransferLog(Long procDefId, String activityId, WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(procDefId)) {
            worksTransferLogEntity.setProcessDefinitionId(procDefId);
            ProcessDefinitionEntity procDefEntity = getProcessDefinitionEntityManager().findById(procDefId);
            if (procDefEntity != null) {
                worksTransferLogEntity.setNumber(procDefEntity.getKey());
                worksTransferLogEntity.setName(procDefEntity.getName());
                worksTransferLogEntity.setProcVersion(procDefEntity.getVersion());
                // The activity id passed by the caller is used only when the task step did not
                // already set one.
                if (WfUtils.isEmpty(worksTransferLogEntity.getActivityId()) && !WfUtils.isEmpty(activityId)) {
                    worksTransferLogEntity.setActivityId(WfUtils.subStringForMax(activityId, 2000));
                    if (WfUtils.isEmpty(worksTransferLogEntity.getActivityName())) {
                        String multiKey = BpmnModelUtil.getActivityNameMultiKey(activityId);
                        // The activity name is read from the definition's stored resource using
                        // the multi-language key for the activity id, with "" as the default
                        // value.
                        ResourceEntity resource = getResourceEntityManager().findById(procDefEntity.getResourceId());
                        ILocaleString activityName = BpmnModelUtil.getMultiLangFieldValueFromResource(resource, multiKey, "");
                        worksTransferLogEntity.setActivityName(WfUtils.subILocaleString(activityName, 2000));
                    }
                }
            }
        }
    }

    private void setRoleWorksTransferLog(Long roleId, WorksTransferLogEntity worksTransferLogEntity) {
        if (!WfUtils.isEmpty(roleId)) {
            worksTransferLogEntity.setRoleId(roleId);
            RoleEntity role = getRoleEntityManager().findById(roleId);
            if (role != null) {
                // These setters use the same fields as the process definition's key and name.
                worksTransferLogEntity.setNumber(role.getNumber());
                worksTransferLogEntity.setName(new LocaleString(role.getName()));
            }
        }
    }

    private ILocaleString getBatchNoMsg() {
        ILocaleString batchNoMsg = new LocaleString();
        // Example: a user whose name in one language is N yields, for that language, the formatted
        // date directly followed by N and the localized prompt text, with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateString = sdf.format(WfUtils.now());
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        ILocaleString currentUserName = WfUtils.findUserName(currentUserId);
        ILocaleString tranferMsg = WfUtils.getPromptWordLocaleString("的移交", "WorksTransferLogEntityManagerImpl_0", "bos-wf-engine");
        // An empty user name skips the loop, so the returned string has no items at all.
        if (!WfUtils.isEmpty(currentUserName)) {
            for (Lang lang : WfUtils.getSupportLangs()) {
                String lan = lang.toString();
                batchNoMsg.setItem(lan, String.format("%s%s%s", dateString, currentUserName.get(lan), tranferMsg.get(lan)));
            }
        }
        return batchNoMsg;
    }

    private ILocaleString getNewAuditorName(String newAuditorIds) {
        ILocaleString newAuditorName = new LocaleString();
        StringBuilder zhCNName = new StringBuilder();
        StringBuilder zhTWName = new StringBuilder();
        StringBuilder enUSName = new StringBuilder();
        // Names are collected only for zh_CN, zh_TW and en. Each language keeps its own list, so a
        // user missing one translation is left out of that language only.
        for (String newAuditorId : newAuditorIds.split(",")) {
            // A part that is not a number throws NumberFormatException and stops the insert. This
            // includes the empty part produced by a doubled comma.
            ILocaleString auditorName = WfUtils.findUserName(Long.valueOf(newAuditorId));
            if (!WfUtils.isEmpty(auditorName)) {
                if (!WfUtils.isEmpty(auditorName.getLocaleValue_zh_CN())) {
                    zhCNName.append(auditorName.getLocaleValue_zh_CN()).append(",");
                }
                if (!WfUtils.isEmpty(auditorName.getLocaleValue_zh_TW())) {
                    zhTWName.append(auditorName.getLocaleValue_zh_TW()).append(",");
                }
                if (!WfUtils.isEmpty(auditorName.getLocaleValue_en())) {
                    enUSName.append(auditorName.getLocaleValue_en()).append(",");
                }
            }
        }
        // Drops the trailing comma. Example: en names A and B build "A,B," and are stored as
        // "A,B". A language with no names stays unset.
        if (zhCNName.length() >= 1) {
            newAuditorName.setLocaleValue_zh_CN(zhCNName.toString().substring(0, zhCNName.length() - 1));
        }
        if (zhTWName.length() >= 1) {
            newAuditorName.setLocaleValue_zh_TW(zhTWName.toString().substring(0, zhTWName.length() - 1));
        }
        if (enUSName.length() >= 1) {
            newAuditorName.setLocaleValue_en(enUSName.toString().substring(0, enUSName.length() - 1));
        }
        return newAuditorName;
    }

}
