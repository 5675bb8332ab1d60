/*
 * Resolves the user IDs of a workflow participant defined by a role. It loads the wf_role record
 * named in the participant model, reads the organisations given by the business document, and
 * keeps the role entries whose organisation matches. getUsers drives the flow. For each business
 * organisation, getMatchedEntryRoles climbs the organisation tree until match finds entries for
 * that organisation that also pass isDimensionMatched. doExtract then turns each matched entry
 * into users, falling back to a superior or a substitute user when the entry's user is not
 * enabled. The class holds no per-call state, and its single shared instance is reached through
 * getInstance.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.identity.ParticipantPositionEntity;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.util.FilterDimemsionsUtils;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

public class RoleParticipantParser {

    /**
     * Entity number of the role record that getUsers loads by ID; the constants below name that
     * record's header and entry fields.
     */
    private final String WF_ROLE =  "wf_role";

    //wf_role orgunit 表头组织
    private final String WF_ROLE_ORGUNIT = "orgunit";
    //wf_role  roleentry 表体
    private final String WF_ROLE_ROLEENTRY = "roleentry";
    //wf_role roleentry user 人员
    private final String ROLEENTRY_USER =  "user";
    //wf_role roleentry alternatetype 替代类型
    private final String ROLEENTRY_ALTERNATETYPE =  "alternatetype";
    //wf_role roleentry alternatetype ALTERNATETYPE_ITEM_SUPERIOR
    private final String ALTERNATETYPE_ITEM_SUPERIOR =  "superior";
    //wf_role roleentry alternatetype ALTERNATETYPE_ITEM_DESIGNATEDPERSON
    private final String ALTERNATETYPE_ITEM_DESIGNATEDPERSON =  "designatedPerson";
    //wf_role roleentry 替代人
    private final String ROLEENTRY_ALTERNATEUSER =  "alternateuser";
    //wf_role roleentry 组织
    private final String ROLEENTRY_ORG = "org";

    protected static Log logger = LogFactory.getLog(RoleParticipantParser.class);

    /**
     * Created eagerly. The private constructor below keeps any other code from building a second
     * instance.
     */
    private static RoleParticipantParser uniqueInstance = new RoleParticipantParser();

    // 上级
    public static final String SUPERIOR = "superior";


    private RoleParticipantParser() {
    }

    /**
     * Callers in this package obtain the shared parser here.
     */
    protected static RoleParticipantParser getInstance() {
        return uniqueInstance;
    }

    /*
     * 获取参与人
     */
    protected List<Long> getUsers(ParticipantModelEntity pme, VariableScope variableScope,
                                  String businessKey) {

        // The business entity number comes from the process variables and is used by every field
        // lookup and option parse below.
        String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);

        // Returned empty when the model is null, the role cannot be loaded or the role has no
        // organisation. It can hold the same user more than once when several organisations or
        // entries resolve to them.
        List<Long> userIds = new ArrayList<>(3);
        if (null == pme) {
            return userIds;
        }
        logger.info(String.format("RoleParticipantParser.getUsers [%s-%s-%s]", pme.getId(), entityNumber, businessKey));

        // Any exception raised inside, including the KDExceptions for missing settings just below,
        // is rethrown at the end as a participant parse error that carries only the message.
        try {

            // 获取参与人设置的单据组织字段
            String businessOrg = pme.getBusinessOrgField();
            // 获取参与人设置的角色
            Long roleId = pme.getRoleId();
            String dimensionField = pme.getDimensionField();
            logger.info(String.format("RoleParticipantParser.getUsers dimensionField[%s]", dimensionField));
            if (WfUtils.isEmpty(businessOrg)) {
                throw new KDException(WFErrorCode.illegAlargumentException(),ResManager.loadKDString("该角色参与人 【单据组织】字段未设置", "RoleParticipantParser_1", "bos-wf-engine", new Object[0]));
            }
            if (WfUtils.isEmpty(roleId)) {
                throw new KDException(WFErrorCode.illegAlargumentException(),ResManager.loadKDString("该角色参与人 【角色】未设置", "RoleParticipantParser_2", "bos-wf-engine", new Object[0]));
            }

            // 用户维度ID集合
            Map<String, List<String>> dimensionMap = new HashMap<>(3);
            // The dimension setting is a JSON map whose values are JSON objects. Each value's
            // entityNumber becomes a key, and the IDs parsed from that value become its allowed
            // values. A later value with the same entityNumber replaces an earlier one.
            if (WfUtils.isNotEmpty(dimensionField)) {
                Map<String, Object> map = (Map) SerializationUtils.fromJsonString(dimensionField, Map.class);
                for (Object value : map.values()) {
                    JSONObject obj = JSONObject.parseObject(value.toString());
                    // IDs are stored as strings because isDimensionMatched compares them with
                    // string field values read from the role entry.
                    dimensionMap.put((String)obj.get("entityNumber"), toStringList(FilterDimemsionsUtils.parseOptionData(value.toString(), businessKey, entityNumber, variableScope)));
                }
            }

            // 获取参与人设置的角色
            DynamicObject role = null;
            // A failed load is only logged, so a missing role leads to an empty result rather than
            // an error.
            try {
                role = BusinessDataServiceHelper.loadSingle(roleId, WF_ROLE);
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("工作流角色[%1$s]不存在,异常信息[%2$s]", "RoleParticipantParser_6", "bos-wf-engine", new Object[0]), roleId, e.getMessage());
                logger.info(msg);
            }
            if (role == null) {
                return userIds;
            }
            // 角色所属组织
            DynamicObject rootOrg = (DynamicObject) role.get(WF_ROLE_ORGUNIT);
            if (rootOrg == null) {
                return userIds;
            }
            //获取角色维度
            String roleDimension = (String) role.get("roledimension");
            // roledimension holds a JSON array of RoleDimension. When it is empty, rdList stays an
            // empty list and no dimension filter applies.
            List<RoleDimension> rdList = new ArrayList<>(4);
            if (WfUtils.isNotEmpty(roleDimension)) {
                rdList = SerializationUtils.fromJsonStringToList(roleDimension, RoleDimension.class);
            }
            logger.info(String.format("RoleParticipantParser.getUsers businessOrg[%s]", businessOrg));
            // The business organisation is read in one of three ways: a JSON option setting, which
            // is the only branch that applies the dimension filters; an entry field marked by the
            // ENTRY_ prefix; or a plain header field.
            if (WfUtils.isJSONObject(businessOrg)) {
                // 组织维度
                List<Long> collection = FilterDimemsionsUtils.parseOptionData(businessOrg, businessKey, entityNumber, variableScope);
                // 遍历 businessorgs
                for (Long orgId : collection) {
                    // The search starts at each resolved organisation and climbs its superiors
                    // from there.
                    List<DynamicObject> tmp = getMatchedEntryRoles((DynamicObjectCollection) role.get(WF_ROLE_ROLEENTRY), Long.valueOf(rootOrg.getLong("id")), orgId,rdList,dimensionMap);
                    if (tmp != null && !tmp.isEmpty()) {
                        for (DynamicObject tmpRole : tmp) {
                            userIds.addAll(doExtract(tmpRole));
                        }
                    }
                }
            } else if (businessOrg.startsWith("ENTRY_")) {
                // 分录中的组织
                String newBusinessOrg = ExpressionCalculatorUtil.removeFieldPrefix(businessOrg);
                // The prefix-stripped field name gets " id " appended, so the query returns the
                // organisation ID of each entry row.
                DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber, newBusinessOrg + " id ", businessKey);
                if (null != collection && collection.size() > 0) {
                    for (DynamicObject obj : collection) {
                        Long orgId = (Long) obj.get("id");
                        // The three-argument overload passes an empty dimension list and map, so
                        // in this branch entries match on organisation alone.
                        List<DynamicObject> tmp = getMatchedEntryRoles((DynamicObjectCollection) role.get("roleentry"), Long.valueOf(rootOrg.getLong("id")), orgId);
                        if (tmp != null && !tmp.isEmpty()) {
                            for (DynamicObject tmpRole : tmp) {
                                userIds.addAll(doExtract(tmpRole));
                            }
                        }
                    }
                }

            } else {
                // 组织 orgFieldValue， 角色查找 roleId，single
                List<Object> orgIds = new ArrayList<>();
                // A header field can yield a single Long or a List of IDs. Any other type leaves
                // orgIds empty, and the result stays empty.
                Object orgIdObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey,businessOrg);
                if (null != orgIdObj) {
                    if (orgIdObj instanceof  Long) {
                        Long person = (Long)orgIdObj;
                        if (WfUtils.isNotEmpty(person)) {
                            orgIds.add(person);
                        }
                    } else if (orgIdObj instanceof  List) {
                        // The list is added without checking its element types; the loop below
                        // skips any element that is not a Long.
                        orgIds.addAll((List)orgIdObj);
                    }
                }

                logger.info(String.format("RoleParticipantParser.getUsers  orgIds[%s]", WfUtils.listToString(orgIds,",")));

                if (WfUtils.isNotEmptyForCollection(orgIds)) {
                    for (Object obj : orgIds) {
                        if (obj instanceof Long) {
                            Long orgId = (Long)obj;
                            if (orgId != null) {
                                List<DynamicObject> tmp = getMatchedEntryRoles((DynamicObjectCollection) role.get("roleentry"), Long.valueOf(rootOrg.getLong("id")), orgId);
                                if (tmp != null && !tmp.isEmpty()) {
                                    for (DynamicObject tmpRole : tmp) {
                                        List<Long> userId  = doExtract(tmpRole);
                                        userIds.addAll(userId);
                                    }
                                }
                            }
                        }

                    }

                }



            }
        } catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(), e.getMessage());
        }
        logger.info(String.format("RoleParticipantParser.getUsers  userIds[%s]", WfUtils.listToString(userIds,",")));
        return userIds;
    }

    /**
     * Converts each ID with String.valueOf, so 1001L becomes "1001". The input list must not be
     * null.
     */
    private List<String> toStringList(List<Long> dimensionLongList){
        List<String> dimensionStringList =new ArrayList<>(dimensionLongList.size());
        for (Long dimension : dimensionLongList){
            dimensionStringList.add(String.valueOf(dimension));
        }
        return dimensionStringList;
    }

    /**
     * Turns one matched role entry into users. An enabled user is returned as is, and that user's
     * position is cached. Otherwise, if the alternate type is superior and the entry names a user,
     * that user's superiors are queried. In every other case the alternate user is handed on as a
     * designated person.
     */
    private List<Long> doExtract(DynamicObject roleentry) {
        List<Long> userIds = new ArrayList<>(3);
        // 人员可用时使用 user，否则按替代类型取上级或替代人
        String alternateType = roleentry.getString("alternatetype");
        DynamicObject user = (DynamicObject) roleentry.get(ROLEENTRY_USER);
        // A null user, or one that is not enabled, falls through to the substitute rules.
        if (user != null && UserServiceHelper.isUserEnable((Long)user.getPkValue())) {
            Long uid = user.getLong("id");
            userIds.add(uid);
            //缓存 表内人员-获取岗位名称
            DynamicObject userPosition = (DynamicObject) roleentry.get("userposition");
            // Only when the entry carries a userposition are the position and organisation name
            // stored, tagged "role", in the command context's user position cache.
            if(userPosition!=null){
                ILocaleString position=userPosition.getLocaleString("position");
                ILocaleString orgName=userPosition.getLocaleString("org.name");
                ParticipantPositionEntity participantPositionEntity = new ParticipantPositionEntity(uid,position,"role",orgName);
                Context.getCommandContext().putUserPosoitionCache(participantPositionEntity);
            }
        } else if (SUPERIOR.equals(roleentry.get("alternatetype"))) {
            // 若是上级，查找上级
            if (user != null) {
                // 查上级
                UserServiceHelper.getPerson(0L, (Long)user.getPkValue(), PersonQueryType.MANAGER_OF_SUPERIOR, userIds);
            }
        } else {
            // 若不是上级，则使用 alternateuser 的
            DynamicObject alternateuser = (DynamicObject) roleentry.get(ROLEENTRY_ALTERNATEUSER);
            if (alternateuser != null) {
                // 计算
                userIds.addAll(calculateAlternateUser(alternateType, null,
                        Long.valueOf(alternateuser.getLong("id"))));
            }
        }
        return userIds;
    }

    /**
     * Organisation-only match: with an empty dimension list and map, isDimensionMatched returns
     * true for every entry.
     */
    private List<DynamicObject> getMatchedEntryRoles(DynamicObjectCollection entryRoles, Long rootOrg, Long org) {
        return getMatchedEntryRoles(entryRoles,rootOrg,org,new ArrayList<>(),new HashMap<>());
    }

    /**
     * 更替算法
     *
     * @param entryRoles
     * @param rootOrg
     * @param org
     * @return
     */
    private List<DynamicObject> getMatchedEntryRoles(DynamicObjectCollection entryRoles, Long rootOrg, Long org,List<RoleDimension> rdList,Map<String, List<String>> dimensionMap) {

        // Any null argument gives an empty list.
        if (entryRoles == null || rootOrg == null || org == null) {
            return new ArrayList<>();
        }
        // 递归上级，查找指定的角色
        logger.info(String.format("RoleParticipantParser.getMatchedEntryRoles params [%s]", org));
        // Entries for this exact organisation win; superiors are tried only when none match here.
        List<DynamicObject> target = match(entryRoles, org,rdList,dimensionMap);
        if (!target.isEmpty()) {
            return target;
        }
        // Depth-first climb: each superior is searched recursively, and the first one that,
        // directly or through its own ancestors, yields a match stops the loop. Example: org A has
        // no entry, its superior B has none, and B's superior C has two; both entries of C are
        // returned. If nothing matches up the chain, the result is empty.
        List<Long> superiorOrgs = OrgServiceHelper.getSuperiorOrgs(org);
        for (Long newOrg : superiorOrgs) {
            target = getMatchedEntryRoles(entryRoles, rootOrg, newOrg,rdList, dimensionMap);
            if (!target.isEmpty()) {
                break;
            }
        }

        return target;
    }

    /**
     * Collects every entry whose organisation ID equals orgId and that passes the dimension check.
     * Entries without an organisation are skipped.
     */
    private List<DynamicObject> match(DynamicObjectCollection roleentrys,  Long orgId,List<RoleDimension> rdList,Map<String, List<String>> dimensionMap) {
        List<DynamicObject> resultRoles = new ArrayList<>();
        if (roleentrys == null || orgId == null) {
            return resultRoles;
        }

        for (DynamicObject role : roleentrys) {
            Object obj = role.get(ROLEENTRY_ORG);
            if (obj != null) {
                DynamicObject org = (DynamicObject)obj;

                // orgId.equals compares a Long with the boxed long returned by getLong.
                if (orgId.equals(org.getLong("id")) && isDimensionMatched(role,rdList,dimensionMap)){
                    resultRoles.add(role);
                }
            }
        }

        return resultRoles;
    }


    /**
     * An entry passes unless some role dimension constrained in dimensionMap has a value on the
     * entry that is not in the allowed list. A null or empty rdList, or dimensions absent from the
     * map, impose no constraint.
     */
    private Boolean isDimensionMatched(DynamicObject tmpRole,List<RoleDimension> rdList,
                                       Map<String, List<String>> dimensionMap){

        if(rdList == null){
            return true;
        }

        for(RoleDimension rd : rdList){
            String index = rd.getIndex();
            // The last character of the index picks the paired number field: an index ending in 3
            // reads numberdimension3. Only a single trailing character is used.
            char dimensionIndex = index.charAt(index.length()-1);
            String entityNumber=rd.getEntityNumber();
            DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
            // Unknown dimension metadata stops the whole parse with an engine error, which
            // getUsers wraps again as a parse error.
            if (WfUtils.isNullObject(dynObject)) {
                throw new WFEngineException(String.format(
                        ResManager.loadKDString("number为%s的元数据不存在，请联系管理员调整维度设置。", "RoleParticipantParser_7",
                                "bos-wf-engine", new Object[0]),
                        rd.getEntityNumber()));
            }
            BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
            String numberProperty = basedataEntityTaype.getNumberProperty();
            String obj = tmpRole.getString(index);
            String dimensionNumber = tmpRole.getString("numberdimension"+dimensionIndex);
            // An entry with neither an ID nor a number for this dimension does not constrain the
            // match.
            if (WfUtils.isEmptyString(obj) && WfUtils.isEmptyString(dimensionNumber)){
                continue;
            }
            // When only a number is stored, the ID is looked up through the entity's number
            // property. If no record is found, obj keeps its empty value.
            if (WfUtils.isEmpty(obj) && WfUtils.isNotEmpty(dimensionNumber)){
                DynamicObject objectType = BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                        new QFilter[]{new QFilter(numberProperty, "=", dimensionNumber)});
                    if (!WfUtils.isNullObject(objectType)) {
                        obj =  objectType.get("id").toString();
                    }
            }

            // Example: if the map holds entityA with allowed values "5" and "7", an entry value of
            // "7" passes, while "9" returns false at once.
            if (dimensionMap.containsKey(entityNumber) && !dimensionMap.get(entityNumber).contains(obj)){
                return false;
            }
        }

        return true;
    }

    /*
     * 计算替代人
     */
    private List<Long> calculateAlternateUser(String alternatetype, Long originalUserId,
                                              Long designatedPerson) {

        // An empty type gives an empty list. The superior type also needs originalUserId, and the
        // designated-person type needs designatedPerson; without them the list stays empty too.
        List<Long> userIds = new ArrayList<>();
        if (WfUtils.isEmpty(alternatetype)) {
            return userIds;
        }
        if (ALTERNATETYPE_ITEM_SUPERIOR.equals(alternatetype) && originalUserId != null) {
            // 上级
            List<Long> superiors = UserServiceHelper.getUsersBySuperior(originalUserId);
            if (superiors != null) {
                userIds.addAll(superiors);
            }
        } else if (ALTERNATETYPE_ITEM_DESIGNATEDPERSON.equals(alternatetype)
                && designatedPerson != null) {
            // 指定人
            userIds.add(designatedPerson);
        }
        return userIds;
    }


}
