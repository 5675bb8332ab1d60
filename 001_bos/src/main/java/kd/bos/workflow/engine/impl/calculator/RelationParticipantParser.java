/*
 * Resolves the user IDs who take part in a workflow step defined by a relation, returning an empty
 * list when nothing resolves. When the participant model names a reference person, the report type
 * picks a cooperation definition. That definition supplies the service name, app and cloud keys,
 * and, through the row matching the person relation, the method to call. Reference persons and
 * orgs are collected from the bill, process variables or task variables. They then go either to a
 * locally registered IRelationParser by reflection or to a remote business service along with
 * evaluated custom parameters. When only a reference org is set, users are queried per org
 * according to the org relation. Both public entry points share the private helpers, and callers
 * reach the single instance through getInstance.
 */
package kd.bos.workflow.engine.impl.calculator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.participant.IRelationParser;
import kd.bos.workflow.engine.impl.calculator.participant.ParticipantServiceFactory;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.el.ExtExpressionELResolver;
import kd.bos.workflow.engine.impl.persistence.entity.management.CollaborationParam;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 描述: 关系型参与人处理类
 */
public class RelationParticipantParser {

	/**
	 * When the model's person relation equals this value, no reference orgs are resolved, so the
	 * org list ends up holding only the placeholder 0.
	 */
	private static final String SELF = "self";

	/**
	 * Entity whose records map a report type (matched on number) to service name, app key, cloud
	 * key and a relationtypeentry table of relation numbers and API method names.
	 */
	private static final String WF_COOPERATION_DEF = "wf_cooperation_def";

	/**
	 * Column of each relationtypeentry row that is compared with the model's person relation to
	 * pick the API method.
	 */
	private static final String RELTYPENUM = "reltypenum";

	/**
	 * Label fragments concatenated into the info log line that records which service and method
	 * are about to be called.
	 */
	private final static String SERVICENAME = "；serviceName：";
	private final static String METHODNAME = "；methodName：";
	private final static String APPKEY = "；appKey：";
	private final static String ORGIDS = "orgIds：";

	// 主管
	private static final String MANAGER = "manager";

	// 直属
	private static final String DIRECT = "direct";

	// 所有
	private static final String ALL = "all";

	/**
	 * Shared by every call on the single instance.
	 */
	protected static Log logger = LogFactory.getLog(RelationParticipantParser.class);

	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static RelationParticipantParser uniqueInstance = new RelationParticipantParser();

	private RelationParticipantParser() {

	}

	protected static RelationParticipantParser getInstance() {
		return uniqueInstance;
	}

	/**
	 * A missing cooperation definition raises KDException. Any other failure except
	 * WFEngineException is logged and rethrown as KDException carrying participantParseError and
	 * the original message. If neither reference person nor reference org is set, the result is an
	 * empty list.
	 */
	protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme, String businessKey) {
		List<Long> userIds = new ArrayList<>();
		try {
			// Entity number drives every field lookup below and is also handed to the relation
			// service.
			String entityNumber = WfUtils.getEntityNumberFromVariableScope(variableScope);
			// 参照人不为空，走参照人方式
			if (WfUtils.isNotEmpty(pme.getReferencePerson())) {
				String relation = pme.getPersonRelation();
				String reportType = pme.getReportType();

				// The cooperation definition is found by number equal to the model's report type.
				QFilter reportTypeFilter = new QFilter("number", "=", reportType);
				String selectProperties = "id,number,name,status,creator,enable,masterid,servicename,appkey,cloudkey,relationtypeentry.reltypenum,relationtypeentry.reltypename,relationtypeentry.apimethod";
				// The cache is tried first and the database second; only when both return null
				// does the lookup fail.
				DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(WF_COOPERATION_DEF,
						selectProperties, new QFilter[] { reportTypeFilter });
				if (doj == null) {
					doj = BusinessDataServiceHelper.loadSingle(WF_COOPERATION_DEF, selectProperties,
							new QFilter[] { reportTypeFilter });
				}
				if (doj == null) {
					throw new KDException(WFErrorCode.participantParseError(),
							new Object[] { String.format(
									ResManager.loadKDString("找不到协作类型：%s的数据。", "RelationParticipantParser_1",
											"bos-wf-engine", new Object[0]),
									reportType) });
				}

				String serviceName = doj.getString("servicename");
				String appkey = doj.getString("appkey");
				String cloudkey = doj.getString("cloudkey");
				// Stays empty when no relation row matches, and the call further down is then made
				// with an empty method name.
				String methodName = "";

				DynamicObjectCollection doc = (DynamicObjectCollection) doj.get("relationtypeentry");
				// The first row whose relation number equals the person relation wins; later
				// matches are ignored.
				for (DynamicObject o : doc) {

					if (WfUtils.isNotEmptyString(o.get(RELTYPENUM)) && (o.get(RELTYPENUM)).equals(relation)) {
						methodName = o.getString("apimethod");
						break;
					}
				}

				// In the local-parser branch this map carries orgIds. In the remote branch it
				// gathers parameters, referencePersons, businesskey and entityNumber, but it is
				// only logged there.
				Map<String, Object> params = new HashMap<>();
				// Filled in place by buildRefrencePresonAndOrg, which always leaves at least one
				// element (0 when nothing else was found).
				List<Long> orgIds = new ArrayList<>();

				// 构建参照人、参照组织以及自定义参数
				List<Long> referencePersons = buildRefrencePresonAndOrg(variableScope, pme, businessKey, entityNumber,
						params, orgIds, null, null);

				// 优先使用本地注册的协作解析器
				IRelationParser parser = ParticipantServiceFactory.getInstance().getRelationParser(serviceName);
				// A local parser registered under the service name takes precedence over the
				// remote service call.
				if (parser != null) {
					params.put("orgIds", orgIds);
					logger.info(ResManager.loadKDString("获取参与人调用接口，cloudkey：", "RelationParticipantParser_0",
							"bos-wf-engine", new Object[0]) + cloudkey + APPKEY + appkey + SERVICENAME
							+ serviceName + METHODNAME + methodName + "；" + "额外参数："
							+ SerializationUtils.toJsonString(params));

					// A null key becomes a single space, so the parser always receives a non-null
					// string.
					if (null == businessKey) {
						businessKey = " ";
					}
					// MethodUtils looks up an accessible method with this name whose parameters
					// accept (List, String, String, Map). A result that is not a List leaves
					// userIds empty.
					Object result = MethodUtils.invokeMethod(parser, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, params });
					if (result instanceof List) {
						userIds = (List<Long>) result;
					}
				} else {

					// Remote path: custom parameters are evaluated against a bill object before
					// the service is called.
					List<CollaborationParam> collaborationParams = pme.getCollaborationParams();

					DynamicObject billObj = null;

					// 无业务主键时从业务模型中取单据
					if (WfUtils.isEmpty(businessKey) && variableScope instanceof BusinessModelVariableScope) {
						billObj = ((BusinessModelVariableScope) variableScope).getModel();
					} else {
						// 当自定义参数表达式为动态表达式时，需对表达式解析为动态对象
						billObj = WfUtils.findBusinessObject(businessKey, entityNumber);
						if (billObj == null) {

							billObj = Context.getCommandContext().getParsedBusinessObject();
						}
					}

					// Without a bill no expression can be evaluated, so the method returns an
					// empty list before calling any service.
					if (billObj == null) {

						return userIds;
					}

					Map<String, Object> extraParams = new HashMap<>();
					// Each parameter with a non-empty number produces exactly one entry keyed by
					// that number; later duplicates overwrite earlier ones.
					for (CollaborationParam i : collaborationParams) {
						String number = i.getNumber();// 参数编码

						if (WfUtils.isEmpty(number)) {
							continue;// 过滤掉未填写参数编码的数据
						}

						String expression = i.getValueExpression();
						logger.info("解析额外参数，参数名称：" + number + ",值：" + expression);
						// An empty expression is stored unchanged, null or empty, in the else
						// branch below.
						if (WfUtils.isNotEmpty(expression)) {
							// 解析表达式获得到对应的值
							Object val = expression;
							// Format "1" or any text not starting with "${" is a constant that is
							// converted by param type. For example, decimal "12.50" becomes
							// BigDecimal 12.50, and boolean "yes" becomes false because only
							// "true" (any case) maps to true. An unlisted type keeps the string,
							// and a null type makes the switch throw NullPointerException.
							if ("1".equals(i.getValueFormat()) || !expression.startsWith("${")) {
								switch (i.getParamType()) {
								case "datetime":
									if (val instanceof String) {
										// Uses the legacy Date(String) parser, which throws
										// IllegalArgumentException on text it cannot read; the
										// outer catch wraps that.
										val = new Date((String) val);
									} else if (!(val instanceof Date)) {
										throw new Exception(String.format(ResManager.loadKDString(
												"val类型应该为日期类型，但是不能转换成日期；val=%s", "RelationParticipantParser_3",
												"bos-wf-engine", new Object[0]), new Object[] { val }));
									}
									break;
								case "boolean":
									if (val instanceof String) {
										val = Boolean.valueOf((String) val);
									} else if (!(val instanceof Boolean)) {
										throw new Exception(String.format(
												ResManager.loadKDString("val类型应该为Boolean类型，但是不能转换成Boolean；val=%s",
														"RelationParticipantParser_4", "bos-wf-engine", new Object[0]),
												new Object[] { val }));
									}
									break;
								case "text":
									if (!(val instanceof String)) {
										val = val.toString();
									}
									break;
								case "decimal":
									if (val instanceof String) {
										val = new BigDecimal((String) val);
									} else if (!(val instanceof Number)) {
										throw new Exception(String.format(ResManager.loadKDString(
												"val类型应该为数字类型，但是不能转换成数字；val=%s", "RelationParticipantParser_5",
												"bos-wf-engine", new Object[0]), new Object[] { val }));
									}
									break;
								case "entityobject":
									// The constant is JSON whose "id" member names the record to
									// load from the configured entity type, e.g. {"id":"100"}. A
									// missing id throws NullPointerException, and an unknown
									// record raises the exception below.
									val = WfUtils.findBusinessObject(
											JSONObject.parseObject(val.toString()).get("id").toString(),
											i.getEntityObjectType());
									if (val == null) {
										throw new Exception(String.format(ResManager.loadKDString(
												"val类型应该为对象类型，出现异常；val=%s", "RelationParticipantParser_6",
												"bos-wf-engine", new Object[0]), new Object[] { val }));
									}
									break;
								}
								extraParams.put(number, val);
								continue;
							}
							// Only "${...}" expressions in non-literal format reach here; they are
							// evaluated against the bill and the variable scope.
							val = ExpressionCalculatorUtil.parseValue(billObj, variableScope, expression, null);
							extraParams.put(number, val);
						} else {
							extraParams.put(number, expression);
						}

					}
					// The service itself receives extraParams as its fourth argument; this map
					// only feeds the log line.
					params.put("parameters", extraParams);
					params.put("referencePersons", referencePersons);
					params.put("businesskey", businessKey);
					params.put("entityNumber", entityNumber);

					logger.info(ResManager.loadKDString("获取参与人调用接口，cloudkey：", "RelationParticipantParser_0",
							"bos-wf-engine", new Object[0]) + cloudkey + APPKEY + appkey + SERVICENAME
							+ serviceName + METHODNAME + methodName + "；" + "参数："
							+ SerializationUtils.toJsonString(params, true));
					// The call takes the same positional arguments as the local parser, but with
					// extraParams in place of the org list. A non-List result leaves userIds
					// empty.
					Object result = DispatchServiceHelper.invokeBizService(cloudkey, appkey, serviceName, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, extraParams });

					if (result instanceof List) {
						userIds = (List<Long>) result;
					}
				}

			} else if (WfUtils.isNotEmpty(pme.getReferenceOrg())) {
				// Reference-org path: users are queried per org and concatenated, so a user in two
				// orgs appears twice.
				List<Long> orgIds = getReferenceOrgs(pme.getReferenceOrg(), entityNumber, businessKey, variableScope);
				if (0 != orgIds.size()) {
					for (Long orgId : orgIds) {
						userIds.addAll(getUserIdsByOrg(orgId, pme.getOrgRelation()));
					}
				}
			}
		} catch (Exception e) {
			// WFEngineException is rethrown unchanged to keep its own error code; everything else
			// is wrapped.
			logger.info(WfUtils.getExceptionStacktrace(e));
			if (e instanceof WFEngineException) {
				throw (WFEngineException) e;
			}
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
		logger.info(String.format("userIds [%s]", userIds));
		return userIds;
	}

	/**
	 * Returns the reference person IDs and, as a side effect, appends reference orgs to orgIds. A
	 * free-approval map and last assignee are only supplied by the next-node caller; getUsers
	 * passes null for both.
	 */
	private List<Long> buildRefrencePresonAndOrg(VariableScope variableScope, ParticipantModelEntity pme,
			String businessKey, String entityNumber, Map<String, Object> extraParams, List<Long> orgIds,
			Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {

		List<Long> referencePersons = new ArrayList<>();

		String referencePerson = pme.getReferencePerson(); // 参照人
		// Without an underscore, indexOf is -1, the prefix becomes "" and the whole string is
		// treated as the field; no branch matches, so the list stays empty.
		int underlineIndex = referencePerson.indexOf('_'); // 下划线
		String prefix = referencePerson.substring(0, underlineIndex + 1); // 参照人模式{PROC_、ENTI_、ENTRY_}
		String referencePersonWithoutPrefix = referencePerson.substring(underlineIndex + 1); // 去掉前缀的参照人字段

		// 获得参照组织
		if (!SELF.equals(pme.getPersonRelation())) {
			// Only relations other than self need orgs; they come from the model's reference-org
			// setting.
			orgIds.addAll(getReferenceOrgs(pme.getReferenceOrg(), entityNumber, businessKey, variableScope));
		}

		// 组织为空时，添加0
		if (CollectionUtil.isEmpty(orgIds)) {
			// Keeps the list non-empty so receivers always get an org; for example, relation
			// "self" yields [0].
			orgIds.add(0L);
		}

		if ("ENTI_".equals(prefix)) { // 处理主表参照人
			// Main-table field: a Long is one person and a List is several; any other type is
			// ignored.
			Object personObj = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey,
					referencePersonWithoutPrefix);
			if (null != personObj) {
				// 单例数据
				if (personObj instanceof Long) {// 主表字段是基础资料，或者是指定某个序号的多选目标实体ID
					Long person = (Long) personObj;
					if (WfUtils.isNotEmpty(person)) {
						referencePersons.add(person);
					}
				} else if (personObj instanceof List) {// 获取目标实体字段为多选时的所有ID
					referencePersons.addAll((List<Long>) personObj);
				}
			}

			logger.info("获取参与人调用接口，获取参照人：" + "businessKey：" + businessKey
					+ ResManager.loadKDString("，字段名：", "RelationParticipantParser_1", "bos-wf-engine", new Object[0]) + "ENTI_"
					+ ":" + "orgIds：" + WfUtils.listToString(orgIds, ",") + "参照人："
					+ WfUtils.listToString(referencePersons, ","));
		} else if ("ENTRY_".equals(prefix)) { // 处理分录参照人
			// Appends " id " so the entry query returns rows whose "id" property is read below.
			String fieldWithEntryKey = referencePersonWithoutPrefix + " id ";
			DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber,
					fieldWithEntryKey, businessKey);

			// 集合为空时直接跳过，避免后面出现空指针异常
			if (null != collection && !collection.isEmpty()) {
				String fieldWithoutPrefix = ExpressionCalculatorUtil.removeFieldPrefix(fieldWithEntryKey);
				String[] props = ExpressionCalculatorUtil.getPropsFromField(fieldWithoutPrefix);
				// Multi-select basedata fields in entries keep their IDs inside each row, so a
				// helper gathers them instead of reading "id".
				boolean isMulBasedataPropForEntry = ExpressionCalculatorUtil.isMulBasedataPropForEntry(entityNumber,
						props);
				// 分录多选基础资料特殊处理，收集每行数据中的多选基础资料的ID
				if (isMulBasedataPropForEntry) {
					referencePersons.addAll(ExpressionCalculatorUtil.getObjIdsForMulbaseDataProp(collection));
				} else {
					Long person = null;
					// Either loop adds each row's non-empty id in row order.
					if (1 == orgIds.size()) {
						for (DynamicObject obj : collection) {
							person = (Long) obj.get("id");
							if (WfUtils.isNotEmpty(person)) {
								referencePersons.add(person);
							}
						}
					} else {
						for (int i = 0; i < collection.size(); i++) {
							person = (Long) collection.get(i).get("id");
							if (WfUtils.isNotEmpty(person)) {
								referencePersons.add(person);
							}
						}
					}
				}
			}
			logger.info("获取参与人调用接口，获取参照人：" + "businessKey：" + businessKey
					+ ResManager.loadKDString("，字段名：", "RelationParticipantParser_1", "bos-wf-engine", new Object[0]) + "ENTRY_"
					+ "orgIds：" + WfUtils.listToString(orgIds, ",") + "参照人："
					+ WfUtils.listToString(referencePersons, ","));
		} else if ("PROC_".equals(prefix)) {// 过程参与人模式
			logger.info(String.format("referencePersonWithoutPrefix [%s]", referencePersonWithoutPrefix));

			// 当前办理人特殊处理
			if ("currentParticipant".equals(referencePersonWithoutPrefix)
					&& variableScope instanceof ExecutionEntity) {
				TaskEntity task = ((ExecutionEntity) variableScope).getCurrentTask();
				logger.info(String.format("execution[%s], task[%s]", ((ExecutionEntity) variableScope).getId(), task));

				String person = null;
				if (task != null && WfUtils.isNotEmptyString(person = (String) task.getVariable("currentParticipant"))) {
					logger.info(String.format("persion [%s] ", person));
					String[] persons = person.split("\\,");
					for (String p : persons) {
						if (WfUtils.isNotEmpty(p)) {
							referencePersons.add(Long.valueOf(p.trim()));
						}
					}
				}
			}

			// The same name is also looked up as a process variable, so IDs found here are
			// appended after any task-derived ones.
			Object value = ExpressionCalculatorUtil.getVariableValue(variableScope, referencePersonWithoutPrefix);
			if (WfUtils.isEmptyString(value)) {
				// An empty variable falls back to lastAssign for "lastAssignee". For names ending
				// in "Assignee", the node id before that suffix is looked up in the map:
				// "node3Assignee" looks up "node3", and a missing entry yields "".
				if ("lastAssignee".equals(referencePersonWithoutPrefix) && WfUtils.isNotEmpty(lastAssign)) {
					value = lastAssign;
				} else if (referencePersonWithoutPrefix.endsWith("Assignee") && nodeIdMapAgreePersonId != null) {
					// 节点ID+Assignee形式的变量，从免审映射中取该节点的办理人
					String uid = nodeIdMapAgreePersonId.get(referencePersonWithoutPrefix.split("Assignee")[0]);
					value = WfUtils.isEmpty(uid) ? "" : uid;
				}
			}

			// 单例数据
			if (WfUtils.isNotEmptyString(value)) {
				// Comma-separated IDs are parsed with Long.valueOf. Text such as "a" or an inner
				// empty part such as "1,,2" throws NumberFormatException, which the callers wrap.
				String person = String.valueOf(value);
				String[] persons = person.split(",");
				for (String p : persons) {
					Long personId = Long.valueOf(p.trim());
					if (WfUtils.isNotEmpty(personId)) {
						referencePersons.add(personId);
					}
				}
			}

			logger.info("获取参与人调用接口，获取参照人：" + "businessKey：" + businessKey
					+ ResManager.loadKDString("，字段名：", "RelationParticipantParser_1", "bos-wf-engine", new Object[0]) + "PROC_"
					+ ":" + prefix + "orgIds：" + WfUtils.listToString(orgIds, ",") + "参照人："
					+ WfUtils.listToString(referencePersons, ","));
		}

		return referencePersons;
	}

	/**
	 * 从业务实体获得参照组织ID
	 *
	 * @param referenceOrg   参照组织
	 * @param entityNumber   业务实体Number
	 * @param businessKey    业务实体ID
	 * @param variableScope
	 * @return 参照组织ID列表
	 */
	private List<Long> getReferenceOrgs(String referenceOrg, String entityNumber, String businessKey,
			VariableScope variableScope) {
		// Returns an empty list when referenceOrg is blank, has no underscore, or carries a prefix
		// other than ENTI_ or ENTRY_.
		List<Long> orgIds = new ArrayList<>();
		if (WfUtils.isNotEmpty(referenceOrg)) {

			int underlineIndexForOrg = referenceOrg.indexOf('_');

			if (underlineIndexForOrg > -1) {

				String prefixForOrg = referenceOrg.substring(0, underlineIndexForOrg + 1);
				String referenceOrgWithoutPrefixForOrg = referenceOrg.substring(underlineIndexForOrg + 1);
				String extProp = "";
				// A ".mc_" suffix marks an extension property. For "ENTI_org.mc_parent", the field
				// read is "org" and extProp is "mc_parent", and the read value is passed through
				// getExtOrg instead of being used directly.
				if (referenceOrgWithoutPrefixForOrg.indexOf(".mc_") > -1) {
					String[] parts = referenceOrgWithoutPrefixForOrg.split(".mc_");
					referenceOrgWithoutPrefixForOrg = referenceOrgWithoutPrefixForOrg.substring(0,
							referenceOrgWithoutPrefixForOrg.indexOf(".mc_"));
					extProp = "mc_" + parts[parts.length - 1];
				}

				if ("ENTI_".equals(prefixForOrg)) {
					Object org = ExpressionCalculatorUtil.getFieldValue(entityNumber, businessKey,
							referenceOrgWithoutPrefixForOrg);
					if (null != org) {
						// A single non-empty Long is used directly or expanded via the extension
						// property; a List is added whole or expanded the same way.
						if (org instanceof Long) {
							Long orgId = (Long) org;
							if (WfUtils.isNotEmpty(orgId)) {
								if (WfUtils.isNotEmpty(extProp)) {// 扩展属性
									orgIds.addAll(getExtOrg(extProp, org, variableScope));
								} else {
									orgIds.add(orgId);
								}
							}
						} else if (org instanceof List) {
							if (WfUtils.isNotEmpty(extProp)) {
								orgIds.addAll(getExtOrg(extProp, org, variableScope));
							} else {
								orgIds.addAll((List<Long>) org);
							}
						}
					}

					logger.info("获取参与人调用接口，获取参照组织：" + "businessKey：" + businessKey
							+ ResManager.loadKDString("，字段名：", "RelationParticipantParser_1", "bos-wf-engine",
									new Object[0])
							+ "ENTI_" + ":" + prefixForOrg + "orgIds：" + WfUtils.listToString(orgIds, ","));
				} else if ("ENTRY_".equals(prefixForOrg)) {
					// Entry org field. With an extension property the whole row collection goes to
					// getExtOrg; otherwise each row's non-null id is added.
					DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue(entityNumber,
							referenceOrgWithoutPrefixForOrg + " id ", businessKey);
					if (null != collection && !collection.isEmpty()) {
						if (WfUtils.isNotEmpty(extProp)) {
							orgIds.addAll(getExtOrg(extProp, collection, variableScope));
						} else {
							for (DynamicObject obj : collection) {
								Long org = (Long) obj.get("id");
								if (org != null) {
									orgIds.add(org);
								}
							}
						}
					}

					logger.info("获取参与人调用接口，获取参照组织：" + "businessKey：" + businessKey
							+ ResManager.loadKDString("，字段名：", "RelationParticipantParser_1", "bos-wf-engine",
									new Object[0])
							+ "ENTRY_" + ":" + prefixForOrg + "orgIds：" + WfUtils.listToString(orgIds, ","));
				}
			}
		}
		return orgIds;
	}

	/**
	 * 获取扩展属性
	 *
	 * @param extProp
	 * @param param
	 * @param variableScope
	 * @return 扩展属性解析出的组织ID列表
	 */
	private List<Long> getExtOrg(String extProp, Object param, VariableScope variableScope) {
		// The extension property's parse method gets the org value (Long, List or row collection)
		// and returns comma-separated IDs. Zeros are dropped, so "10,0,12" gives [10, 12].
		// Non-numeric parts throw NumberFormatException.
		List<Long> extOrgList = new ArrayList<>();
		Object extOrg = ExtExpressionELResolver.invokeExtPropParseMethod(extProp, variableScope, param);
		if (WfUtils.isNotEmptyString(extOrg)) {
			String extOrgStr = extOrg.toString();
			if (extOrgStr.contains(",")) {
				String[] extOrgArr = extOrgStr.split(",");
				for (String s : extOrgArr) {
					Long tmp = Long.parseLong(s);
					if (tmp != null && !tmp.equals(0L)) {
						extOrgList.add(tmp);
					}
				}
			} else {
				Long tmp = Long.parseLong(extOrgStr);
				if (tmp != null && !tmp.equals(0L)) {
					extOrgList.add(tmp);
				}
			}
		}

		return extOrgList;
	}

	/**
	 * Returns an empty list for a null or 0 org, an empty relation, or a relation other than
	 * manager, direct or all. Any failure, including from the person query, becomes a WFException
	 * with engineError.
	 */
	private List<Long> getUserIdsByOrg(Long referenceOrgId, String orgRelation) {
		try {
			List<Long> userIds = new ArrayList<>();
			if ((null != referenceOrgId) && ((0 != referenceOrgId)) && WfUtils.isNotEmpty(orgRelation)) {
				String resultForHelper = null;
				PersonQueryParam param;
				PersonQueryType queryType = null;
				StringBuilder log = new StringBuilder();
				log.append(String.format("RelationParticipantParser getUserIdsByOrg:orgId:[%s]", referenceOrgId));
				// manager maps to the org's managers, direct to all members of the org, and all to
				// members including sub-orgs.
				switch (orgRelation) {
				case MANAGER:
					queryType = PersonQueryType.MANAGER_OF_ORG;
					break;
				case DIRECT:
					queryType = PersonQueryType.ALL_OF_ORG;
					break;
				case ALL:
					queryType = PersonQueryType.ALL_OF_ORG_INCLUDE_SUB;
					break;
				default:
					break;
				}
				log.append(String.format("orgRelation[%s]", queryType));
				if (null != queryType) {
					param = new PersonQueryParam();
					param.setOrgId(referenceOrgId);
					param.setUserId(0L);
					param.setQueryType(queryType);
					// Read from the workflow configuration on every call, not cached here.
					param.setQuerySuperior(WfConfigurationUtil.getQuerySuperWhenOrgManager());
					log.append(String.format("QuerySuperior[%s]", param.isQuerySuperior()));
					userIds = UserServiceHelper.getPerson(param);
					// The helper's error message is only logged; it never fails the call.
					resultForHelper = param.getErrorMsg();
				}

				log.append(String.format("resultForHelper[%s],userIds[%s]", resultForHelper,
						WfUtils.listToString(userIds, ",")));
				logger.info(log.toString());
			}
			return userIds;
		} catch (Exception e) {
			throw new WFException(e, WFErrorCode.engineError(), e.getMessage());
		}
	}

	/**
	 * 计算下一节点参与人。此方法入参中包含免审信息以及上一节点办理人信息
	 * @param lastAssign
	 *            上一节点办理人
	 */
	protected List<Long> getUsersForCaculatorNextNode(VariableScope variableScope, ParticipantModelEntity pme,
			String businessKey, Map<String, String> nodeIdMapAgreePersonId, String lastAssign) {
		// Follows the same flow as getUsers, but passes the free-approval map and the last
		// assignee so PROC_ reference persons can fall back to them. Its differences appear at the
		// steps below.
		List<Long> userIds = new ArrayList<>();
		try {
			// The scope must be an ExecutionEntity; any other type throws ClassCastException,
			// which the catch turns into KDException.
			String entityNumber = ((ExecutionEntity) variableScope).getEntityNumber();
			// 参照人不为空，走参照人方式
			if (WfUtils.isNotEmpty(pme.getReferencePerson())) {
				String relation = pme.getPersonRelation();
				String reportType = pme.getReportType();

				QFilter reportTypeFilter = new QFilter("number", "=", reportType);
				String selectProperties = "id,number,name,status,creator,enable,masterid,servicename,appkey,cloudkey,relationtypeentry.reltypenum,relationtypeentry.reltypename,relationtypeentry.apimethod";
				DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(WF_COOPERATION_DEF,
						selectProperties, new QFilter[] { reportTypeFilter });
				if (doj == null) {
					doj = BusinessDataServiceHelper.loadSingle(WF_COOPERATION_DEF, selectProperties,
							new QFilter[] { reportTypeFilter });
				}
				if (doj == null) {
					throw new KDException(WFErrorCode.participantParseError(),
							new Object[] { String.format(
									ResManager.loadKDString("找不到协作类型：%s的数据。", "RelationParticipantParser_1",
											"bos-wf-engine", new Object[0]),
									reportType) });
				}

				String serviceName = doj.getString("servicename");
				String appkey = doj.getString("appkey");
				String cloudkey = doj.getString("cloudkey");
				String methodName = "";

				DynamicObjectCollection doc = (DynamicObjectCollection) doj.get("relationtypeentry");
				for (DynamicObject o : doc) {

					if (WfUtils.isNotEmptyString(o.get(RELTYPENUM)) && (o.get(RELTYPENUM)).equals(relation)) {
						methodName = o.getString("apimethod");
						break;
					}
				}

				Map<String, Object> params = new HashMap<>();
				List<Long> orgIds = new ArrayList<>();

				// 构建参照人、参照组织以及自定义参数
				List<Long> referencePersons = buildRefrencePresonAndOrg(variableScope, pme, businessKey, entityNumber,
						params, orgIds, nodeIdMapAgreePersonId, lastAssign);

				// 优先使用本地注册的协作解析器
				IRelationParser parser = ParticipantServiceFactory.getInstance().getRelationParser(serviceName);
				if (parser != null) {
					params.put("orgIds", orgIds);
					logger.info(ResManager.loadKDString("获取参与人调用接口，cloudkey：", "RelationParticipantParser_0",
							"bos-wf-engine", new Object[0]) + cloudkey + APPKEY + appkey + SERVICENAME
							+ serviceName + METHODNAME + methodName + "；" + "额外参数："
							+ SerializationUtils.toJsonString(params));

					// Unlike getUsers, a null business key is passed to the parser as is.
					Object result = MethodUtils.invokeMethod(parser, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, params });
					if (result instanceof List) {
						userIds = (List<Long>) result;
					}
				} else {

					List<CollaborationParam> collaborationParams = pme.getCollaborationParams();

					// 当自定义参数表达式为动态表达式时，需对表达式解析为动态对象
					DynamicObject billObj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);

					Map<String, Object> extraParams = new HashMap<>();
					for (CollaborationParam i : collaborationParams) {
						String number = i.getNumber();// 参数编码

						if (WfUtils.isEmpty(number)) {
							continue;// 过滤掉未填写参数编码的数据
						}

						String expression = i.getValueExpression();
						Object val = expression;
						// Empty expressions are stored unchanged and skip evaluation.
						if (WfUtils.isEmpty(expression)) {
							extraParams.put(number, val);
							continue;
						}

						// 解析表达式获得到对应的值
						if ("1".equals(i.getValueFormat()) || !expression.startsWith("${")) {
							switch (i.getParamType()) {
							case "datetime":
								if (val instanceof String) {
									val = new Date((String) val);
								} else if (!(val instanceof Date)) {
									throw new Exception(String.format(ResManager.loadKDString(
											"val类型应该为日期类型，但是不能转换成日期；val=%s", "RelationParticipantParser_3",
											"bos-wf-engine", new Object[0]), new Object[] { val }));
								}
								break;
							case "boolean":
								if (val instanceof String) {
									val = Boolean.valueOf((String) val);
								} else if (!(val instanceof Boolean)) {
									throw new Exception(String.format(ResManager.loadKDString(
											"val类型应该为Boolean类型，但是不能转换成Boolean；val=%s",
											"RelationParticipantParser_4", "bos-wf-engine", new Object[0]),
											new Object[] { val }));
								}
								break;
							case "text":
								if (!(val instanceof String)) {
									val = val.toString();
								}
								break;
							case "decimal":
								if (val instanceof String) {
									val = new BigDecimal((String) val);
								} else if (!(val instanceof Number)) {
									throw new Exception(String.format(
											ResManager.loadKDString("val类型应该为数字类型，但是不能转换成数字；val=%s",
													"RelationParticipantParser_5", "bos-wf-engine", new Object[0]),
											new Object[] { val }));
								}
								break;
							case "entityobject":
								val = WfUtils.findBusinessObject(
										JSONObject.parseObject(val.toString()).get("id").toString(),
										i.getEntityObjectType());
								if (val == null) {
									throw new Exception(
											String.format(
													ResManager.loadKDString("val类型应该为对象类型，出现异常；val=%s",
															"RelationParticipantParser_6", "bos-wf-engine",
															new Object[0]),
													new Object[] { val }));
								}
								break;
							}
							extraParams.put(number, val);
							continue;
						}
						// Dynamic expressions are evaluated against the loaded bill and the
						// variable scope.
						val = ExpressionCalculatorUtil.parseValue(billObj, variableScope, expression, null);
						extraParams.put(number, val);

					}
					params.put("parameters", extraParams);
					params.put("referencePersons", referencePersons);
					params.put("businesskey", businessKey);
					params.put("entityNumber", entityNumber);

					logger.info(ResManager.loadKDString("获取参与人调用接口，cloudkey：", "RelationParticipantParser_0",
							"bos-wf-engine", new Object[0]) + cloudkey + APPKEY + appkey + SERVICENAME
							+ serviceName + METHODNAME + methodName + "；" + "参数："
							+ SerializationUtils.toJsonString(params, true));
					// The service receives extraParams, not params, as its fourth argument; a
					// non-List result leaves userIds empty.
					Object result = DispatchServiceHelper.invokeBizService(cloudkey, appkey, serviceName, methodName,
							new Object[] { referencePersons, businessKey, entityNumber, extraParams });

					if (result instanceof List) {
						userIds = (List<Long>) result;
					}
				}

			} else if (WfUtils.isNotEmpty(pme.getReferenceOrg())) {
				List<Long> orgIds = getReferenceOrgs(pme.getReferenceOrg(), entityNumber, businessKey, variableScope);
				// Each resolved org is queried separately and the results are concatenated without
				// removing duplicates.
				if (CollectionUtil.isNotEmpty(orgIds)) {
					for (Long orgId : orgIds) {
						userIds.addAll(getUserIdsByOrg(orgId, pme.getOrgRelation()));
					}
				}
			}
		} catch (Exception e) {
			// Every exception, including WFEngineException, is wrapped here, and no stack trace is
			// logged, unlike in getUsers.
			throw new KDException(WFErrorCode.participantParseError(), new Object[] { e.getMessage() });
		}
		return userIds;

	}

}
