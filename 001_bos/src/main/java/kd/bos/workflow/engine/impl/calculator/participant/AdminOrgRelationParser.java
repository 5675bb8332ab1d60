/*
 * Turns a relation kind and a list of reference person IDs into the user IDs of the people that
 * relation points to. Self, equal, subordinate and indirect subordinate go through parse, which
 * needs org IDs in params under "orgIds" and calls UserServiceHelper.getPerson once per distinct
 * org and person. Superior and indirect superior go through parseNew, which builds a
 * PersonQueryParam per distinct person and org and appends what WorkflowUserService.getPerson
 * returns. Both return a new list, which is empty when their guard fails, and neither removes
 * duplicates across calls.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowUserService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 行政组织发放类
 * 
 */
public class AdminOrgRelationParser implements IRelationParser {
    /**
     * Relation keys compared with the personRelation argument; as compile-time constants they can
     * also serve as the case labels of the string switches below.
     */
    private static final String SELF = "self";
    private static final String INDIRECT_SUPERIOR = "indirectSuperior";
    private static final String SUPERIOR = "superior";
    private static final String EQUAL = "equal";
    private static final String SUBORDINATE = "subordinate";
    private static final String INDIRECT_SUBORDINATE = "indirectSubordinate";

    protected static Log logger = LogFactory.getLog(AdminOrgRelationParser.class);

    /**
     * 关系类型为 [本人]的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseSelf(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        // Through parse, the result is the reference persons themselves, but only when params
        // holds a non-empty orgIds list; otherwise it is empty.
        return this.parse(referencePersons, businessKey, entityNumber, params, SELF);
    }

    /**
     * 关系类型为 [间接上级]的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseIndirectSuperior(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        // Routed to parseNew, which does not take businessKey or entityNumber and queries
        // WorkflowUserService instead; with no orgIds in params its inner loop never runs and the
        // result is empty.
        return this.parseNew(referencePersons, params, INDIRECT_SUPERIOR);
    }

    /**
     * 关系类型为 [直接上级]的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseSuperior(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        return this.parseNew(referencePersons, params, SUPERIOR);
    }

    /**
     * 关系类型为 [平级]的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseEqual(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        return this.parse(referencePersons, businessKey, entityNumber, params, EQUAL);
    }

    /**
     * 关系类型为 [所有下级] 的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseSubordinate(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        return this.parse(referencePersons, businessKey, entityNumber, params, SUBORDINATE);
    }

    /**
     * 关系类型为 [所有间接下级]的发放人员处理
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     */
    public List<Long> parseIndirectSubordinate(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params) {
        return this.parse(referencePersons, businessKey, entityNumber, params, INDIRECT_SUBORDINATE);
    }
    
    /**
     * 参与人关系转换
     * 
     * @param referencePersons 发放人员
     * @param businessKey 业务key
     * @param entityNumber 表单标识
     * @param params 处理流程发放人的参数
     * @param personRelation 关系类型
     */
    public List<Long> parse(List<Long> referencePersons, String businessKey, String entityNumber,
            Map<String, Object> params, String personRelation) {
        // Missing orgIds falls back to an empty list, which makes the guard below return an empty
        // result. A present value is cast unchecked, so it must hold Long elements. params itself
        // must not be null, since it is read before any check.
        List<Long> orgIds = new ArrayList<>();
        if (params.get("orgIds") != null) {
            orgIds = (List<Long>) params.get("orgIds");
        }
        
        List<Long> userIds = new ArrayList<Long>();
        
        // A null or empty reference list, an empty relation as judged by WfUtils.isEmpty, or no
        // org IDs each skip all lookups and return the empty list.
        if (referencePersons != null && !WfUtils.isEmpty(personRelation) && !referencePersons.isEmpty() && !orgIds.isEmpty()) {
            PersonQueryType queryType = null;

            logger.info("RelationParticipantParser getUserIdsByPerson 参数 -- orgIds ："
                    + WfUtils.listToString(orgIds, ",") + "; referencePersons : "
                    + WfUtils.listToString(referencePersons, ",") + "");

            // Self needs no lookup: the reference persons are copied as given, with duplicates and
            // order kept, e.g. [5, 5, 9] with orgIds [1] yields [5, 5, 9]; the org IDs only have
            // to be present.
            if (SELF.equals(personRelation)) {
                // 关系类型为[本人]，直接使用发放人员
                logger.info("personRelation is self");

                userIds.addAll(referencePersons);
            } else {
                // 转换关系类型
                switch (personRelation) {
                	case INDIRECT_SUPERIOR:
                	    // 间接上级
                	    queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
                	    logger.info("personRelation is indirectSuperior and queryType :" + queryType);
                	    break;
                	case SUPERIOR:
                	    // 直接上级
                	    queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
                	    logger.info("personRelation is superior and queryType :" + queryType);
                	    break;
                	case EQUAL:
                	    // 同级
                	    queryType = PersonQueryType.ALL_OF_EQUATIVE;
                	    logger.info("personRelation is equal and queryType :" + queryType);
                	    break;
                	case SUBORDINATE:
                	    // 所有下级
                	    queryType = PersonQueryType.ALL_OF_SUBORDINATE;
                	    logger.info("personRelation is subordinate and queryType :" + queryType);
                	    break;
                	case INDIRECT_SUBORDINATE:
                	    // 所有间接下级
                	    queryType = PersonQueryType.ALL_OF_INDIRECT_SUBORDINATE;
                	    logger.info("personRelation is indirectSubordinate and queryType :" + queryType);
                	    break;
                }
                
                logger.info("RelationParticipantParser getUserIdsByPerson queryType : " + queryType);
                if (null != queryType) {
                    // 通过服务添加
                    Set<Long> orgIdSet = new HashSet<Long>(orgIds);
                    Set<Long> referencePersonSet = new HashSet<Long>(referencePersons);

                    for (Long orgId : orgIdSet) {
                        for (Long referencePerson : referencePersonSet) {
                            // 查询关联人员并加入userIds
                            String resultForHelper = null;
                            // userIds, the list this method returns, is handed to every call, so
                            // on this path only the helper can add entries to it; the returned
                            // string is used only for logging. With 2 orgs and 3 persons this runs
                            // 6 times.
                            resultForHelper = UserServiceHelper.getPerson(orgId, referencePerson, queryType, userIds);
                            logger.info("RelationParticipantParser getUserIdsByPerson result -- resultForHelper :"
                                    + resultForHelper + "; userIds :" + WfUtils.listToString(userIds, ","));
                        }
                    }
                }
            }

            return userIds;
        }

        return userIds;
    }
    
    /**
     * 采用WorkflowUserService的人员查询服务
     * 
     * @param referencePersons
     * @param params
     * @param personRelation
     */
    public List<Long> parseNew(List<Long> referencePersons, Map<String, Object> params, String personRelation) {
        // Stays empty when referencePersons is null or empty, params is null, or the relation is
        // empty.
        List<Long> userIds = new ArrayList<Long>();
        
        if (WfUtils.isNotEmptyForCollection(referencePersons) && null != params && !WfUtils.isEmpty(personRelation)) {
            List<Long> orgIds = new ArrayList<>();
            // Without orgIds the org set is empty, so no query is made and the empty list comes
            // back.
            if (params.get("orgIds") != null) {
                orgIds = (List<Long>) params.get("orgIds");
            }
            PersonQueryType queryType = null;
            // 转换关系类型
            switch (personRelation) {
            	case SUPERIOR:
            	    // 直接上级
            	    queryType = PersonQueryType.MANAGER_OF_SUPERIOR;
            	    break;
            	case INDIRECT_SUPERIOR:
            	    // 间接上级
            	    queryType = PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR;
            	    break;
            }
            
            // The service is looked up once per call and reused for every person and org pair.
            WorkflowUserService wfUserService = ServiceFactory.getService(WorkflowUserService.class);
            
            // 通过服务添加
            Set<Long> referencePersonSet = new HashSet<Long>(referencePersons);
            Set<Long> orgIdSet = new HashSet<Long>(orgIds);

            // Persons form the outer loop and orgs the inner one, the reverse of parse. For person
            // 7 with orgs 100 and 200, two queries are made and their results are appended in set
            // iteration order.
            for (Long userId : referencePersonSet) {
                for (Long orgId : orgIdSet) {
                    PersonQueryParam personQueryParam = new PersonQueryParam();
                    personQueryParam.setUserId(userId);
                    personQueryParam.setOrgId(orgId);
                    personQueryParam.setQueryType(queryType);
                    // Results are appended as returned, so a person found under several orgs or
                    // for several reference persons appears more than once.
                    userIds.addAll(wfUserService.getPerson(personQueryParam));
                }
            }
            return userIds;
        }
        
        return userIds;
    }
}
