/*
 * Synchronises a caller-supplied batch of workflow roles into wf_role records and returns a flag
 * with a message. Existing roles are updated, matched by number, and unknown numbers are inserted
 * as new roles. After a permission check, all input roles are scanned once to gather numbers, org
 * ids and user ids. Existing roles and user and org names are then loaded in bulk, so the per-role
 * loop needs no further lookups for them. For each role the loop checks name uniqueness, copies
 * fields, adds entries not seen before, builds a multilingual title and detail text, saves, and
 * writes one change-log row. A role that fails adds a message to an error string and the loop goes
 * on; any message makes the result false.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.log.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;

public class UpdateWorkflowRoleCmd implements Command<WorkflowRoleResult> {
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * These are the input roles; each is handled independently in execute.
	 */
	public List<WorkflowRole> roles;
	
	/**
	 * This key identifies an entry by org, function type and user; org 1, type 2 and user 3 give
	 * "org=1functiontype=2user=3". A null id formats as "null".
	 */
	private static final String FORMATSTRING = "org=%1sfunctiontype=%2suser=%3s";
	private static final String FUNCTIONTYPE = "functiontype";
	private static final String NUMBER="number";
	private static final String USER_ID="user_id";
	private static final String ORG_ID="org_id";
	
	public UpdateWorkflowRoleCmd(List<WorkflowRole> roles) {
		this.roles = roles;
	}

	@Override
	public WorkflowRoleResult execute(CommandContext commandContext) {
		WorkflowRoleResult result = new WorkflowRoleResult();
		// 判断使用者是否为管理员或拥有工作流角色的操作权限
		if (!WfPermUtils.isOperateByAdminOrHavePerm("wf_role", "47156aff000000ac")) {
			result.setResult(false);
			result.setDesc(EngineAPIExceptionEnum.RIGHTERRORCODE.getDesc());
			return result;
		}
		RoleEntityManager roleEntityManager = commandContext.getRoleEntityManager();
		List<String> numberList = new ArrayList<String>(roles.size());// 本次更新的编码组数
		Set<Long> orgSet = new HashSet<Long>(roles.size());// 本次更新的组织组数
		Set<Long> userSet = new HashSet<Long>(roles.size());// 本次更新的用户组数
		// All numbers, orgs and users across the batch are gathered first, so each later lookup is
		// a single "in" query.
		for (WorkflowRole role : roles) {
			numberList.add(role.getNumber());// 本次更新的编码
			for (WorkflowRoleEntry entry : role.getRoleEntry()) {
				orgSet.add(entry.getOrg());// 本次更新的组织
				userSet.add(entry.getUser());// 本次更新的用户
			}
		}

		// A single query returns the roles that already exist; any number missing from the map is
		// created in the loop below.
		List<RoleEntity> roleEntity = roleEntityManager.findByQueryFilters(new QFilter[] { new QFilter(NUMBER, "in", numberList) });
		Map<String, RoleEntity> roleEntityMap = new HashMap<String, RoleEntity>(roles.size());// 本次更新的角色记录组，Map的形式，key:角色编码，value:角色实体
		for (RoleEntity entity : roleEntity) {
			roleEntityMap.put(entity.getNumber(), entity);// 本次更新的角色记录
		}

		//本次更新的用户
		Map<Long,DynamicObject> userMap = new HashMap<Long,DynamicObject>(userSet.size());
		// The query is skipped when there are no entries, so no "in" filter is built from an empty
		// set.
		if(!userSet.isEmpty()){
			// Only id and name are loaded, because the names are used only in the detail text. A
			// user id that is not found is absent from the map, and the raw id is printed instead.
			DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name", new QFilter[] { new QFilter("id", "in", userSet) });
			for(DynamicObject user:users){
				userMap.put(user.getLong("id"), user);
			}
		}
		
		//本次更新的组织
		Map<Long,DynamicObject> orgMap = new HashMap<Long,DynamicObject>(orgSet.size());
		if(!orgSet.isEmpty()){
			DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] { new QFilter("id", "in", orgSet) });
			for(DynamicObject org:orgs){
				orgMap.put(org.getLong("id"), org);
			}
		}

		// Each failed role adds one message ending in ';'.
		StringBuilder errorInfo = new StringBuilder();
		for (WorkflowRole role : roles) {
			// Title and detail start afresh for each role. Detail always opens with the
			// add-entries prompt, even when no new entry is added.
			ILocaleString detail = new LocaleString();
			detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString("增加分录：", "UpdateWorkflowRoleCmd_3", "bos-wf-engine"));//增加分录：
			
			//同步工作流角色：
			ILocaleString title = WfUtils.getPromptWordLocaleString("同步工作流角色：", "UpdateWorkflowRoleCmd_4", "bos-wf-engine");
				
			String number = role.getNumber();
			try {
				String name = role.getName();
				Long orgUnit = role.getOrgUnit();
				Long manager = role.getManager();
				String description = role.getDescription();
				RoleEntity entity = roleEntityMap.get(number);
				// For an existing role, only non-null input fields overwrite stored values. A null
				// name keeps the stored name, and the title then shows only the number.
				if (entity != null) {
					//批次更新修改
					if(!WfUtils.isNullObject(name)){
						QFilter qFilter = new QFilter("name", "=", name);// “名称”等于传输数据的“名称”
						QFilter qFilter1 = new QFilter(NUMBER, "!=", number);// “编码”不等于传输数据的“编码”
						// A different role with the same name is a clash. The role is then skipped
						// before any field changes, so nothing of it is saved and no log is
						// written.
						if (QueryServiceHelper.exists("wf_role", new QFilter[] { qFilter, qFilter1 })) {// 判断“名称”是否已存在（唯一性校验）
							logger.info(String.format("编码[%s]同步失败,失败原因:“名称”已存在，请按要求填写“名称”;", number));
							errorInfo.append(String.format(ResManager.loadKDString("编码[%s]同步失败,失败原因[“名称”已存在，请按要求填写“名称”];", "UpdateWorkflowRoleCmd_2", "bos-wf-engine", new Object[0]), number));
							continue;
						}
						entity.setName(name);
						title = mulitLangAppendString(title, String.format("%s(%s)", name, number));
					}else {
						title = mulitLangAppendString(title, number);// 同时保存到日志的一级一行
					}
					if(!WfUtils.isNullObject(orgUnit)){
						entity.setOrgUnit(orgUnit);
					}
					if(!WfUtils.isNullObject(manager)){
						entity.setManager(manager);
					}
					if(!WfUtils.isNullObject(description)){
						entity.setDescription(description);
					}
					// New entries are merged into the stored ones. Stored entries are never
					// removed, even if they are absent from the input.
					detail = updateRoleEntry(entity, role.getRoleEntry(), detail, userMap, orgMap);
					roleEntityManager.update(entity); //根据角色编码不为空，就直接进行更新角色分录
				} else {
					// For a new role, every field is copied from the input, nulls included. On a
					// name clash the created entity is simply never inserted.
					entity = roleEntityManager.create();
					QFilter qFilter = new QFilter("name", "=", name);// “名称”等于传输数据的“名称”
					QFilter qFilter1 = new QFilter(NUMBER, "!=", number);// “编码”不等于传输数据的“编码”
					if (QueryServiceHelper.exists("wf_role", new QFilter[] { qFilter, qFilter1 })) {// 判断“名称”是否已存在（唯一性校验）
						logger.info(String.format("编码[%s]同步失败,失败原因:“名称”已存在，请按要求填写“名称”;", number));
						errorInfo.append(String.format(ResManager.loadKDString("编码[%s]同步失败,失败原因[“名称”已存在，请按要求填写“名称”];", "UpdateWorkflowRoleCmd_2", "bos-wf-engine", new Object[0]), number));
						continue;
					}
					//新增分录
					entity.setName(name);
					if(WfUtils.isNotEmpty(name)){
						title = mulitLangAppendString(title, String.format("%s(%s)", name, number));// 同时保存到日志的一级一行
					}else {
						title = mulitLangAppendString(title, number);// 同时保存到日志的一级一行
					}
					entity.setNumber(number);
					entity.setOrgUnit(orgUnit);
					entity.setManager(manager);
					entity.setDescription(description);
					DynamicObjectCollection collection = entity.getRoleEntry();
					// Only the input entries themselves can be duplicates here, because a new role
					// has no stored entries yet.
					Set<String> set = new HashSet<String>(role.getRoleEntry().size());
					for (WorkflowRoleEntry entry : role.getRoleEntry()) {// 循环分录
						Long orgId = entry.getOrg();
						Long functionId = entry.getFunctiontype();
						Long userId = entry.getUser();
						// If two input entries share org, type and user, only the first is added
						// and logged.
						if (set.contains(String.format(FORMATSTRING, orgId, functionId, userId))) {
							continue;
						}
						// 处理角色分录
						set.add(String.format(FORMATSTRING, orgId, functionId, userId));
						DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
						item.set(ORG_ID, orgId);
						item.set(FUNCTIONTYPE, functionId);
						item.set(USER_ID, userId);
						collection.add(item);
						// Each added entry appends the approver's name or id, then the approval
						// org's name or id, closing with ';'.
						detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批人员 ", "UpdateWorkflowRoleCmd_5", "bos-wf-engine"));// 审批人员

						// 拼接用户名称
						DynamicObject user = userMap.get(userId);
						if(user != null){
							detail = mulitLangAppend(detail, user.getLocaleString("name"));// 姓名
							detail = mulitLangAppendString(detail,"、");
						} else
							detail = mulitLangAppendString(detail,userId+"、");
						detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ", "UpdateWorkflowRoleCmd_6", "bos-wf-engine"));// 审批组织
						
						// 拼接组织名称
						DynamicObject org = orgMap.get(orgId);
						if(org != null){
							detail = mulitLangAppend(detail, org.getLocaleString("name"));// 组织名称
							detail = mulitLangAppendString(detail,";");
						}else 
							detail = mulitLangAppendString(detail,orgId+";");
					}

					roleEntityManager.insert(entity); //根据角色编码，就直接进行新增角色
					// Adding the number to the map means a later input role with the same number
					// in this batch updates this role instead of inserting it again.
					roleEntityMap.put(number, entity);
				}
				
				// 生成日志（每条记录一条）
				try {
					BaseChangeLogsEntity log = commandContext.getBaseChangeLogsEntityManager().create();
					log.setBaseFormId(entity.getId());// 表单ID
					log.setType("role");
					log.setOp("api");
					// The title is cut to 230 characters and the shown detail to 1000, while the
					// full detail is also stored.
					log.setTitle(WfUtils.subILocaleString(title, 230));// 只保存前230个字符
					log.setDetail(detail);
					log.setShowDetail(WfUtils.subILocaleString(detail, 1000));// 只保存前1000个字符
					log.setModifier(RequestContext.get().getUserId());
					commandContext.getBaseChangeLogsEntityManager().insert(log);
				} catch (KDException e) {
					logger.info(String.format("编码[%1s]日志记录失败,失败原因:%2s;", number, e.toString()));
				}
			} catch (KDException e) {
				logger.info(String.format("编码[%1s]同步失败,失败原因:%2s;", number, e.toString()));
				errorInfo.append(String.format(ResManager.loadKDString("编码[%1s]同步失败,失败原因[%2s];", "UpdateWorkflowRoleCmd_0", "bos-wf-engine", new Object[0]), number, e.getMessage()));
			}
		}
		if (errorInfo.length() != 0) {
			// The last ';' is replaced by '。', so "A;B;" becomes "A;B。".
			errorInfo.deleteCharAt(errorInfo.length() - 1);
			errorInfo.append("。");
			result.setResult(Boolean.valueOf(false));
			result.setDesc(errorInfo.toString());
		} else {
			result.setResult(Boolean.valueOf(true));
			result.setDesc(ResManager.loadKDString("同步成功。", "UpdateWorkflowRoleCmd_1", "bos-wf-engine", new Object[0]));
		}
		return result;
	}
	
	/**
	 * 根据角色编码修改的角色，更新角色分录
	 * */
	private ILocaleString updateRoleEntry(RoleEntity entity,List<WorkflowRoleEntry> list,ILocaleString detail,Map<Long,DynamicObject> userMap,Map<Long,DynamicObject> orgMap){
		// The key set is seeded from the stored entries, so an input entry matching an existing
		// (org, type, user) is skipped and left out of the detail text.
		DynamicObjectCollection collection = entity.getRoleEntry();
		Set<String> set = new HashSet<String>(collection.size());
		for(DynamicObject roleentry:collection){
			set.add(String.format(FORMATSTRING, roleentry.getLong(ORG_ID), roleentry.getLong(FUNCTIONTYPE), roleentry.getLong(USER_ID)));
		}

		for (WorkflowRoleEntry entry : list) {// 循环分录
			Long orgId = entry.getOrg();
			Long functionId = entry.getFunctiontype();
			Long userId = entry.getUser();
			if (set.contains(String.format(FORMATSTRING, orgId, functionId, userId))) {
				continue;
			}
			// 处理角色分录
			set.add(String.format(FORMATSTRING, orgId, functionId, userId));
			DynamicObject item = new DynamicObject(collection.getDynamicObjectType());
			item.set(ORG_ID, orgId);
			item.set(FUNCTIONTYPE, functionId);
			item.set(USER_ID, userId);
			collection.add(item);
			detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批人员 ", "UpdateWorkflowRoleCmd_5", "bos-wf-engine"));// 审批人员

			// 拼接用户名称
			DynamicObject user = userMap.get(userId);
			if(user != null){
				detail = mulitLangAppend(detail, user.getLocaleString("name"));// 姓名
				detail = mulitLangAppendString(detail,"、");
			} else
				detail = mulitLangAppendString(detail,userId+"、");
			detail = mulitLangAppend(detail, WfUtils.getPromptWordLocaleString(" 审批组织 ", "UpdateWorkflowRoleCmd_6", "bos-wf-engine"));// 审批组织
			
			// 拼接组织名称
			DynamicObject org = orgMap.get(orgId);
			if(org != null){
				detail = mulitLangAppend(detail, org.getLocaleString("name"));// 组织名称
				detail = mulitLangAppendString(detail,";");
			}else 
				detail = mulitLangAppendString(detail,orgId+";");
		}
		return detail;
	}

	/**
	 * 多语言合并
	 */
	private static ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2) {
		// The two texts are joined with an empty separator, and callers replace their detail with
		// the returned object.
		return WfMultiLangUtils.jointILocaleString(lString1, lString2, "");
	}

	/**
	 * 各语言文本末尾追加字符串
	 */
	private static ILocaleString mulitLangAppendString(ILocaleString lString, String string) {
		// The string is appended in place for every supported language, and the same object is
		// returned. Missing or empty text counts as "", so appending "、" to it gives "、".
		for (Lang lang : WfUtils.getSupportLangs()) {
			String l = lang.toString();
			String itemStr = WfUtils.isEmpty(lString.getItem(l)) ? "" : lString.getItem(l);
			lString.setItem(l, itemStr + string);
		}
		return lString;
	}

}
