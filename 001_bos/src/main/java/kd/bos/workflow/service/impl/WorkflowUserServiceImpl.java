/*
 * Resolves workflow participants who are a user's direct or indirect superiors from the user's
 * position records, department superiors and department managers. getPerson dispatches on the
 * query type. getSuperior picks a main or part-time department and returns its superior or its
 * managers. getIndirectSuperior repeats that one level up. Along the way, the resolved people's
 * positions in the reference organization are pushed into the current CommandContext's user
 * position cache, so callers need an active command context. Errors are reported through the query
 * parameter's error message rather than thrown, except for a null parameter.
 */
package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.service.WorkflowUserService;

public class WorkflowUserServiceImpl implements WorkflowUserService {

	/**
	 * Shared logger; almost every step logs its inputs and intermediate maps at info level to make
	 * the participant calculation traceable.
	 */
	private static Log log = LogFactory.getLog(WorkflowUserServiceImpl.class);

	
	private static final String ID = "id";
	private static final String DPT = "dpt";
	private static final String ISPARTJOB = "ispartjob" ;
	private static final String SUPERIOR = "superior";
	private static final String ISINCHARGE="isincharge";
	/**
	 * Row keys read from the maps returned by UserServiceHelper.getPosition: each user map carries
	 * its position rows under entryentity, and each row holds dpt, ispartjob, superior, isincharge
	 * and position.
	 */
	private static final String ENTRYENTITY = "entryentity";
    /**
     * 查询人员信息
     *
     * @param personQueryParam
     * @return
     */
    @Override
    public List<Long> getPerson(PersonQueryParam personQueryParam) {
        // A null parameter is the only case that throws; every other failure returns an empty list
        // and sets an error message on the parameter.
        if (personQueryParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空", "WorkflowUserServiceImpl_0", "bos-wf-engine", new Object[0]));
        }

        PersonQueryType queryType = personQueryParam.getQueryType();
        log.info(String.format("PersonQueryParam orgId[%s] userId[%s] queryType[%s] isQuerySuperior[%s]",
        		personQueryParam.getOrgId(),personQueryParam.getUserId(),queryType,personQueryParam.isQuerySuperior()));
        
        String resultMsg = "";
        List<Long> resultList = new ArrayList<>();
        // A missing query type yields an empty list with the error message set, and skips both the
        // lookup and the break-user filtering.
        if (queryType == null) {
        	resultMsg = ResManager.loadKDString("查询类型不能为空", "WorkflowUserServiceImpl_1", "bos-wf-engine", new Object[0]);
        	personQueryParam.setErrorMsg(resultMsg);
            return resultList;
        }

        try {
            // Only the two superior query types are handled; any other type leaves the result
            // empty.
            switch (queryType) {
            case MANAGER_OF_SUPERIOR:
                resultList = this.getSuperior(personQueryParam);
        		break;
            case MANAGER_OF_INDIRECT_SUPERIOR:
                resultList = this.getIndirectSuperior(personQueryParam);
            default:
                break;
            }
        } finally {
        	if (StringUtils.isNotBlank(resultMsg)) {
	        	log.info(String.format("getPerson[%s] error info[%s]", queryType, resultMsg));
        	}
        	
        	int count = resultList.size();
        	if (count == 0) {
        		log.info(String.format("getPerson[%s] count[0]", queryType));
        	} else {
	        	// Ids are joined with a leading comma that substring(1) then drops, so [5, 7] logs
	        	// as "5,7".
	        	StringBuilder idStr = new StringBuilder();
	        	for (Long id : resultList) {
	        		idStr.append(',').append(String.valueOf(id));
	        	}
	        	log.info(String.format("getPerson[%s] count[%s] userId[%s] ", queryType, count, idStr.toString().substring(1)));
        	}
        }
        personQueryParam.setErrorMsg(resultMsg);
        
        //排除断路人员
        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if(Utils.isListNotEmpty(breakUserIds)){
        	// Users on the parameter's break list are removed from the result. removeAll drops
        	// every occurrence, which matters because indirect lookups can return the same id more
        	// than once.
        	resultList.removeAll(breakUserIds);
        }        	

        return resultList;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getSuperior(PersonQueryParam personQueryParam) {
    	List<Long> ret = new ArrayList<>();
    	
    	String resultMsg = "";
    	long orgId = personQueryParam.getOrgId();	// 参照组织ID
    	long userId = personQueryParam.getUserId();// 提交人ID
        
        // 0 means no reference organization was passed, so the user's main organization is used
        // instead. If that is also 0, the method stops with an error message.
        if (orgId == 0l) {
       		orgId = UserServiceHelper.getUserMainOrgId(userId);
        }
        if (orgId == 0l) {
        	resultMsg = ResManager.loadKDString("未设置组织ID参数并且该人员未设置主职部门", "WorkflowUserServiceImpl_2", "bos-wf-engine", new Object[0]);
        	personQueryParam.setErrorMsg(resultMsg);
        	return ret;
        }
        

        List<Long> userIds = new ArrayList<Long>();
        userIds.add(userId);
        List<Map<String, Object>> userPositions = UserServiceHelper.getPosition(userIds);
        if (WfUtils.isEmptyForCollection(userPositions)) {
        	resultMsg = ResManager.loadKDString("岗位信息为空", "WorkflowUserServiceImpl_3", "bos-wf-engine", new Object[0]);
        	personQueryParam.setErrorMsg(resultMsg);
        	return ret;
        }
        
        
        Map<String, Object> mainDeptInfo = null;
        Map<String, Object> partJobDeptInfo = null;
        // Scans every position row. A non-part-time row becomes the main department, and a later
        // such row overwrites an earlier one. A part-time row is kept only if its department id
        // equals the reference organization.
        for (Map<String, Object> positions : userPositions) {
        	if (null == positions.get(WorkflowUserServiceImpl.ENTRYENTITY))
        		continue;
        	List<Map<String, Object>> objectList = (List<Map<String, Object>>)positions.get(WorkflowUserServiceImpl.ENTRYENTITY);

        	if (WfUtils.isNotEmptyForCollection(objectList)) {
	        	for (Map<String, Object> m : objectList) {
	    			if (null == m.get(WorkflowUserServiceImpl.DPT)){
	    				continue;
	    			}
	    			DynamicObject dept = (DynamicObject)m.get(WorkflowUserServiceImpl.DPT);
	    			// 先取得主职部门
	    			if (!((Boolean)m.get(WorkflowUserServiceImpl.ISPARTJOB))) {
	    				mainDeptInfo = new HashMap<>();
	    				mainDeptInfo.put("id", dept.get("id"));
	    				mainDeptInfo.put("superior", m.get(WorkflowUserServiceImpl.SUPERIOR));
	    				mainDeptInfo.put("isincharge", m.get(WorkflowUserServiceImpl.ISINCHARGE));
	    				
	    			} else
	    			if (orgId == (Long) dept.get("id")) {
	    				partJobDeptInfo = new HashMap<>();
	    				partJobDeptInfo.put("id", dept.get("id"));
	    				partJobDeptInfo.put("superior", m.get(WorkflowUserServiceImpl.SUPERIOR));
	    				partJobDeptInfo.put("isincharge", m.get(WorkflowUserServiceImpl.ISINCHARGE));
	    			}
	        	}
        	}
        }
        
        // 上级，如果在兼岗部门里已设置，不能直接取主职部门的
		// 优先直属上级领导配置=是并且主部门的直属上级存在，取主部门的直属上级领导。
		//  			否则直接进入正常的逻辑处理。 
        // 当部门主任为空时是否使用本部门主任配置开启并且兼岗部门负责人=是，则直接取兼岗部门的主任
        // 若部门主任为空时是否使用本部门负责人配置开启并且主部门负责人=是，则取主部门主任
        
        if (WfConfigurationUtil.isDeptPrincipalPrefer() && null!= mainDeptInfo && null != mainDeptInfo.get("superior")) {
        	// 优先用主部门的直属上级，它优先级最高
			DynamicObject superior = (DynamicObject)mainDeptInfo.get("superior");
			Long superiorId = (Long)superior.get(WorkflowUserServiceImpl.ID);
			ret.add(superiorId);
			//增加参照组织下级数据的逻辑
			this.getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
			
			return ret;
		
        } else 
        	// 当部门主任为空时是否使用本部门主任配置开启并且兼岗部门负责人=是，则直接取兼岗部门的主任
        	if (null != partJobDeptInfo) {
        		if (null != partJobDeptInfo.get("superior")) {
        			DynamicObject partJobSuperior = (DynamicObject)partJobDeptInfo.get("superior");
        			ret.add((Long)partJobSuperior.get("id"));
        			//增加参照组织下级数据的逻辑
        			this.getDownwardPositionByUserIdAndReferenceOrg(ret, orgId);
        		} else {
        			if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
        				// When no superior is set, department managers are used only if the
        				// configuration allows it; otherwise the result stays empty.
        				ret = getManagersByDept(partJobDeptInfo);
        			}
        		}
// 若部门主任为空时是否使用本部门负责人配置开启并且主部门负责人=是，则取主部门主任
        	} else if (null != mainDeptInfo) {
       			if (null != mainDeptInfo.get("superior")) {
       				// 使用主部门的直属上级
        			DynamicObject superior = (DynamicObject)mainDeptInfo.get("superior");
        			Long superiorId = (Long)superior.get(WorkflowUserServiceImpl.ID);
        			ret.add(superiorId);
        			//增加参照组织下级数据的逻辑
        			this.getDownwardPositionByUserIdAndReferenceOrg(ret, orgId); 
       			} else {  	
        			if (WfConfigurationUtil.isUsePrincipalWhenSuperiorEmpty()) {
        				ret = getManagersByDept(mainDeptInfo);
        			}
        		}
        	}
       
        return ret;
    }

	/**
	 * 读取所有审核人的任职信息，获取到参照组织；
	 * 读取参照组织的下级参照组织。
	 * 做差集处理，剩余部门唯一（或层级处理后最上层组织唯一）时将职位放入commandcontext。
	 * @param userIds
	 * @param referenceOrg
	 */
	private void getDownwardPositionByUserIdAndReferenceOrg(List<Long> userIds, long referenceOrg) {
		log.info("进入了指定人员的处理，根据参与人设置的参照组织进行处理");
		CommandContext commandContext = Context.getCommandContext();
		List<Long> orgIds = new ArrayList<Long>();
		orgIds.add(referenceOrg);
		// The subordinate organizations in the "01" view are fetched with the flag set to true,
		// and the reference organization itself is included according to the log text.
		List<Long> referOrgAllSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
		if(referOrgAllSubordinateOrgs != null && !referOrgAllSubordinateOrgs.isEmpty()) {
			log.info(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s", referenceOrg,referOrgAllSubordinateOrgs.size(),referOrgAllSubordinateOrgs.toString()));
			Map<Long,Map<Long, ILocaleString>> userDptPositionMap = new HashMap<>();
			// Builds userId -> (departmentId -> position) for every user, then prunes departments
			// outside the subtree in place.
			getAllUserPosition(userIds, userDptPositionMap);
			deleteOutOfTargetOrg(referOrgAllSubordinateOrgs, userDptPositionMap);
			for(Long userId : userIds) {
				Map<Long, ILocaleString> userDptPosition = userDptPositionMap.get(userId);
				// Users with no position rows are absent from the map and land here just as users
				// whose departments were all pruned do.
				if(userDptPosition == null || userDptPosition.isEmpty()) {
					log.info(userId + "的与参照组织相关的部门为空，继续循环其他人");
				} else if (userDptPosition.size() == 1) {
					Entry<Long, ILocaleString> userDptPositionOne = userDptPosition.entrySet().iterator().next();
					QFilter filter = new QFilter("id", "=", userDptPositionOne.getKey());
					QFilter[] filters = {filter};
					DynamicObject orgNameDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
					ILocaleString orgName = orgNameDynamicObject.getLocaleString("name");
					log.info("一个职位根据参照组织剔除后只剩一个的部门为：" + orgName );
					ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId,userDptPositionOne.getValue(), "relation", orgName);
					commandContext.putUserPosoitionCache(participantPositionEntity);
					log.info(String.format("%s的与参照组织相关的部门为1个，将职位%s放入commandcontext，继续循环其他人",userId, userDptPositionOne.getValue()));
				} else {
					
					List<Long> userDptIds = new ArrayList<>(userDptPosition.size());
					Set<Long> dptIdSet = userDptPosition.keySet();
					for(Long dptId : dptIdSet) {
						userDptIds.add(dptId);
					}
					
					log.info(String.format("%s的与参照组织相关的部门为%s个,将%s进行层级处理",userId, userDptPosition.size(), userDptIds.toString()));
					// Several departments remain, so they are passed to
					// ExpressionCalculatorUtil.getOrgIdList for hierarchy reduction. Only a result
					// of exactly one organization is used; any other result caches nothing for
					// this user.
					List<Long> orgIdList = ExpressionCalculatorUtil.getOrgIdList(userDptIds);
					if(orgIdList != null && orgIdList.size() == 1) {
						Long orgId = orgIdList.get(0);
						ILocaleString userPosition = userDptPosition.get(orgId);
						QFilter filter = new QFilter("id", "=", orgId);
						QFilter[] filters = {filter};
						// The organization's display name is loaded from bos_org so the cached
						// entry carries a readable department name.
						DynamicObject orgNameDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "name", filters);
						ILocaleString orgName = orgNameDynamicObject.getLocaleString("name");
						log.info("多个职位根据参照组织剔除后只剩一个的部门为：" + orgName );
						ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition, "relation", orgName);
						commandContext.putUserPosoitionCache(participantPositionEntity);
						log.info(String.format("层级处理后，%s的最上层组织只有一个，取%s组织的职位%s",userId, orgId, userPosition.toString()));
					}

				}
			
			}
			
		} else {
			log.info(String.format("参照组织为:%s;参照组织及下级组织有%s个；分别为%s。所以直接返回，不放入commandcontext处理", referenceOrg,0,null));
			return ;
		}

	}

	/**
	 * 删除参与者不在参照组织及其下级组织中的部门职位
	 * @param referOrgAllSubordinateOrgs
	 * @param userDptPositionMap
	 */
	protected void deleteOutOfTargetOrg(List<Long> referOrgAllSubordinateOrgs,
			Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
		// Prunes each user's department-to-position map in place, leaving only departments found
		// in the given organization list. Users whose maps become empty stay in the outer map.
		Set<Entry<Long, Map<Long, ILocaleString>>> userDptPositionMapEntrySet = userDptPositionMap.entrySet();
		for(Entry<Long, Map<Long, ILocaleString>> entry : userDptPositionMapEntrySet) {
			Map<Long, ILocaleString> dptPosition = entry.getValue();
			Iterator<Entry<Long, ILocaleString>> dptPositionMapIter = dptPosition.entrySet().iterator();
			while(dptPositionMapIter.hasNext()) {
				Entry<Long, ILocaleString> dptPositionEntry = dptPositionMapIter.next();
				Long dptId = dptPositionEntry.getKey();
				if(!referOrgAllSubordinateOrgs.contains(dptId)) {
					// Removal goes through the iterator so the map can be modified while it is
					// being traversed without a ConcurrentModificationException.
					dptPositionMapIter.remove();
				}
			}
			
			log.info(String.format("删除无关组织后，人员%s剩余的职位部门map为：%s", entry.getKey(), dptPosition.toString()));
		}
	}

	/**
	 * 获取所有人员的部门和职位信息
	 * @param userIds
	 * @param userDptPositionMap
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void getAllUserPosition(List<Long> userIds, Map<Long, Map<Long, ILocaleString>> userDptPositionMap) {
		List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(userIds);
		log.info(String.format("拿到所有人的职位信息，人员分别为%s", userIds.toString()));
		for(Map<String, Object> userPositionMap : userPositionList) {
			List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>)userPositionMap.get(ENTRYENTITY);
			if(entryentityRows != null && !entryentityRows.isEmpty()) {
				Map<Long, ILocaleString> dptPositionMap = new HashMap<>(entryentityRows.size());
				for(Map<String, Object> entryentityRow : entryentityRows){
					DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
					Long userDptId = dptDynamicObject.getLong("id");
					// Keyed by department id, so two rows for the same department keep only the
					// last position.
					dptPositionMap.put(userDptId, (ILocaleString)entryentityRow.get("position"));
				}
				Long userId = (Long) userPositionMap.get("id");
				userDptPositionMap.put(userId, dptPositionMap);
				log.info(String.format("参与人%s的所有部门职位关系为：%s", userId, userDptPositionMap.toString()));
			} else {
				log.info("entryentityRows is null");
			}
		}
	}

	/**
	 * Picks the managers for a department map built in getSuperior. If the user is marked as in
	 * charge of a department that is not the root organization, the managers of its first superior
	 * organization in the "01" view are used. If that department has no superior organizations,
	 * the result is empty. Otherwise the department's own managers are used. Example: a head of
	 * department 200 under organization 100 gets the managers of 100.
	 */
	private List<Long> getManagersByDept(Map<String, Object> deptInfo) {
		List<Long> ret = new ArrayList<>();
		
		Object isInCharge = deptInfo.get("isincharge");
		// The id is cast straight to long, so the department id stored by getSuperior must be
		// present.
		long orgId = (long)deptInfo.get("id");
		
// 			如果部门的任职信息勾选了该部门负责人，则取上级部门的主任		
		if ((null != isInCharge) && (Boolean) isInCharge) {
			
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			if (WfUtils.isNotEmpty(rootOrgId) && (rootOrgId != orgId)) {
				// 读取部门的上级部门
				List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
				if (WfUtils.isNotEmptyForCollection(parentIds)) {
					long parentId = parentIds.get(0);
					ret = UserServiceHelper.getManagersOfOrg(parentId);
					putRetPositionToCache(ret, parentId);
				}
				return ret;
			}
		}

		ret = UserServiceHelper.getManagersOfOrg(orgId);
		// The managers' positions in the chosen organization are cached before the list is
		// returned.
		putRetPositionToCache(ret, orgId);
		return ret;
	}
	/**
	 * 将人员在指定组织下的职位放入commandcontext
	 * @param ret
	 * @param orgId
	 */
	private void putRetPositionToCache(List<Long> ret, long orgId) {
		log.info("未指定人员处理，根据关系计算的人员，同理得职位。参照组织为："+orgId);
		CommandContext commandContext = Context.getCommandContext();
		List<Map<String, Object>> userPositionList = UserServiceHelper.getPosition(ret);
		log.info(String.format("得到%s个人的职位，人员分别为：%s；人员职位信息为：%s",ret.size(), ret.toString(), userPositionList.toString()));
		for(Map<String, Object> userPositionMap : userPositionList) {
			Long userId = (Long) userPositionMap.get("id");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> entryentityRows = (List<Map<String, Object>>)userPositionMap.get(ENTRYENTITY);
			log.info(String.format("%s的任职信息为%s", userId, entryentityRows));
			for(Map<String, Object> entryentityRow : entryentityRows){
				DynamicObject dptDynamicObject = (DynamicObject) entryentityRow.get(DPT);
				// Matching uses the department's masterid rather than its id.
				long dptId = dptDynamicObject.getLong("masterid");
				if(dptId == orgId) {
					ILocaleString userPosition = (ILocaleString)entryentityRow.get("position");
					ILocaleString dptName= dptDynamicObject.getLocaleString("name");
					log.info("未指定上级，部门名称为：" + dptName);
					ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(userId, userPosition, "relation", dptName);
					commandContext.putUserPosoitionCache(participantPositionEntity);
					log.info(String.format("%s在参照组织下有任职信息为：%s",userId, userPosition.toString()));
					// Only the first matching row per user is cached.
					break;
				}
			}
		}
	}

	/**
	 * Returns the superiors of the direct superiors. Each enabled direct superior is queried in
	 * turn with the same reference organization, and the results are concatenated, so an id can
	 * appear more than once.
	 */
	private List<Long> getIndirectSuperior(PersonQueryParam personQueryParam) {
        List<Long> ret = new ArrayList<>();
        List<Long> superiorList = this.getSuperior(personQueryParam);
    	// Disabled superiors are dropped first, so their own superiors are never looked up.
    	List<Long> enableUsers = WfUtils.filterEnableUsers(superiorList);
        if (WfUtils.isNotEmptyForCollection(enableUsers)) {
        	for (Long superiorId : enableUsers) {
        		// This mutates the caller's parameter. Afterwards its userId holds the last
        		// superior processed, and any error message set by getSuperior reflects the last
        		// lookup.
        		personQueryParam.setUserId(superiorId);
        		ret.addAll(this.getSuperior(personQueryParam));
        	}
        }
        return ret;
    }
}
