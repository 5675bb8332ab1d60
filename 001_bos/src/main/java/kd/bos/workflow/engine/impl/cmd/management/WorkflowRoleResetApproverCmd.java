/*
 * Replaces one user with another in the entries of workflow roles: only the roles whose ids are in
 * rowIds, or every role when isSelectedRows is false. Each entry whose user id equals
 * originalApprover's gets approver and a cleared userposition, is flagged dirty, and gets a change
 * log with a multilingual title and detail. Each loaded role is then updated. The two private
 * helpers build the log texts by appending to every supported language item of an ILocaleString in
 * place.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

public class WorkflowRoleResetApproverCmd implements Command<String>, Serializable {

	private static final long serialVersionUID = 7881045554385891883L;

	private DynamicObject originalApprover;

	private DynamicObject approver;

	private List<Long> rowIds;

	private Boolean isSelectedRows;

	public WorkflowRoleResetApproverCmd(DynamicObject originalApprover, DynamicObject approver,
                                        List<Long> rowIds, Boolean isSelectedRows){
		this.originalApprover = originalApprover;
		this.approver = approver;
		this.rowIds = rowIds;
		this.isSelectedRows = isSelectedRows;

	}


	@Override
	public String execute(CommandContext commandContext) {
		RoleEntityManager roleEntityManager = commandContext.getRoleEntityManager();
		String fields = roleEntityManager.getSelectFields();
		List<RoleEntity> roleEntities = null;
		// Unboxing a null isSelectedRows throws NullPointerException; the null filter array in the
		// else branch loads all roles.
		if(isSelectedRows){
			QFilter[] qFilters = {new QFilter("id", "in", rowIds)};
			roleEntities = roleEntityManager.findByQueryFilters(qFilters, fields, null);
		}else {
			roleEntities = roleEntityManager.findByQueryFilters(null, fields, null);
		}
		for (RoleEntity roleEntity:roleEntities){
			DynamicObjectCollection entryEntities = roleEntity.getRoleEntry();
			for (DynamicObject entryEntity:entryEntities){
				DynamicObject roleEntryUser = (DynamicObject) entryEntity.get("user");
				if(roleEntryUser != null){
					Long userId = (Long) roleEntryUser.getPkValue();
					if (userId.equals((Long) originalApprover.getPkValue())){

						entryEntity.set("user", approver);
						entryEntity.set("userposition",null);
						entryEntity.getDataEntityState().setDirty(true);

						// A role with several matching entries gets one change log per entry; the
						// detail reads prompt word, old user's name, connector word, then new
						// user's name.
						Long baseFormId = roleEntity.getId();
						ILocaleString title = WfUtils.getPromptWordLocaleString("修改工作流角色：", "WorkflowRoleResetApproverCmd_0", "bos-wf-engine");
						title = mulitLangAppendString(title,String.format("%s(%s)", roleEntity.getName(),roleEntity.getNumber()));

						ILocaleString detail = WfUtils.getPromptWordLocaleString("重新设置审批人 ","WorkflowRoleResetApproverCmd_1","bos-wf-engine");
						detail = mulitLangAppendString(detail, roleEntryUser.getString("name"));
						detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 为 ", "WorkflowRoleResetApproverCmd_2","bos-wf-engine"));
						detail = mulitLangAppendString(detail, approver.getString("name"));


						new InsertBaseChangeLogsCmd(baseFormId, "role", "modify", title, detail, RequestContext.get().getUserId())
								.execute(commandContext);
					}
				}
			}
			// Every loaded role is written back, including roles that had no matching entry.
			roleEntity.setRoleEntry(entryEntities);
			commandContext.getRoleEntityManager().update(roleEntity);
		}
		return "OK";
	}

	/**
	 * Appends the same string to each supported language item and returns the mutated original
	 * object.
	 */
	private ILocaleString mulitLangAppendString(ILocaleString lString, String string){
		for(Lang lang : WfUtils.getSupportLangs()){
			lString.setItem(lang.toString(), lString.getItem(lang.toString()) + string);
		}
		return lString;
	}

	private ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2){
		for(Lang lang : WfUtils.getSupportLangs()){
			// If any language item of lString1 is empty, lString2 is returned whole and the loop
			// stops; items already appended stay in lString1 but are not part of the result.
			if(WfUtils.isEmpty(lString1.getItem(lang.toString()))){
				return lString2;
			}
			lString1.setItem(lang.toString(), lString1.getItem(lang.toString()) + lString2.getItem(lang.toString()));
		}

		return lString1;
	}
}
