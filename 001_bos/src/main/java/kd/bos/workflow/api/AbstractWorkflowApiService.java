/*
 * Gives workflow web API handlers a common base. It refuses calls when the workflow engine is not
 * configured and logs the method name with its parameters. It forwards calls to BOS services
 * through a DispatchService, and it resolves user ids from user numbers or from task participants
 * using cached entity loads. Subclasses call assertInServiceAndLog before doing any work; it
 * throws when the engine cannot run, so nothing after it executes.
 */
package kd.bos.workflow.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;

public class AbstractWorkflowApiService implements IBillWebApiPlugin {

	/**
	 * Set in the constructor from the runtime class, so log lines carry the concrete subclass
	 * name; dispatchBizInvokeLog writes through it.
	 */
	protected Log logger;

	/**
	 * Maps the caller's app id to the app that hosts the service, then looks up that app's
	 * DispatchService.
	 */
	private static DispatchService serviceLookup(String appId) {
		DispatchService service = null;
		String serviceAppId = ServiceLookup.getServiceAppId(appId);
		service = (DispatchService) ServiceLookup.lookup(DispatchService.class, serviceAppId);
		return service;
	}

	/**
	 * Unlike invokeBOSService, which always targets the "bos" app, this routes to the app resolved
	 * from appId; both dispatch by service name through ServiceFactory.
	 */
	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... paras) {
		DispatchService service = serviceLookup(appId);
		return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
	}

	public static Object invokeBOSService(String serviceName, String methodName, Object... paras) {
		DispatchService service = (DispatchService) ServiceLookup.lookup(DispatchService.class, "bos");
		return service.invoke("kd.bos.service.ServiceFactory", serviceName, methodName, paras);
	}

	/**
	 * Throws KDException when workflow cannot run; otherwise puts methodName first, then each
	 * entry as "key:value" in map iteration order, e.g. {a=1, b=2} gives [m, "a:1", "b:2"].
	 */
	public void assertInServiceAndLog(String methodName, Map<String, Object> map) {
		boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
		if (canRunWf) {
			Object[] args = null;
			if (map != null && !map.isEmpty()) {
				args = new Object[map.size() + 1];
				args[0] = methodName;
				int i = 1;
				Iterator<Entry<String, Object>> iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, Object> entry = iter.next();
					args[i] = entry.getKey() + ":" + entry.getValue();
					i++;
				}
			} else {
				// A null or empty map logs only the method name.
				args = new Object[] { methodName };
			}
			dispatchBizInvokeLog(args);
		} else {
			throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
		}
	}

	/**
	 * Produces e.g. "Workflow-webApi-Method:[m]Params:[a:1,b:2,]", with no separator before Params
	 * and a trailing comma kept after the last item.
	 */
	private void dispatchBizInvokeLog(Object... args) {
		if (args != null) {
			List<Object> params = Arrays.asList(args);
			if (params != null && !params.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("Workflow-webApi-Method:[%s]", params.get(0).toString()))
						.append("Params:[");
				for (int i = 1; i < params.size(); i++) {
					sb.append(params.get(i)).append(',');
				}
				sb.append(']');
				logger.info(sb.toString());
			}
		}
	}
	
	/**
	 * Returns null for a blank number or when no user matches; otherwise returns the first id from
	 * the bulk lookup.
	 */
	public Long getUserIdByNumber(String userNumber) {
		if (StringUtils.isNotBlank(userNumber)) {
			List<String> userNumbers = new ArrayList<String>(1);
			userNumbers.add(userNumber);
			List<Long> userIds = getUserIdsByNumbers(userNumbers);
			if(userIds.isEmpty()) {
				return null;
			}
			return userIds.get(0);
		}else {
			return null;
		}
	}	

	/**
	 * Loads only the "id" field of bos_user rows whose number is in the list, via the cache; null
	 * objects and blank ids are skipped. Unmatched numbers are dropped, and order follows the
	 * returned map rather than the input.
	 */
	public List<Long> getUserIdsByNumbers(List<String> userNumbers) {
		List<Long> userIds = new ArrayList<Long>(userNumbers.size());
		QFilter numberFilter = new QFilter("number", "in", userNumbers);
		QFilter[] numberFilters = new QFilter[] { numberFilter };
		Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id", numberFilters);
		for (Entry<Object, DynamicObject> userEntry : userMap.entrySet()) {
			DynamicObject userObject = userEntry.getValue();
			if (userObject != null) {
				Long userId = userObject.getLong("id");
				if (StringUtils.isNotBlank(userId)) {
					userIds.add(userId);
				}
			}
		}
		return userIds;
	}
	
	/**
	 * Checks for a wf_hitaskinst record keyed by taskId.
	 */
	public boolean isTaskExist(Long taskId) {
		return QueryServiceHelper.exists("wf_hitaskinst", taskId);
	}

	/**
	 * Collects the userid of every wf_participant row for the task, skipping null rows and blank
	 * ids; no de-duplication is done.
	 */
	public List<Long> getUserIdsByTaskId(Long taskId) {
		List<Long> userIds = new ArrayList<Long>();

		QFilter taskIdFilter = new QFilter("taskId", "in", taskId);
		QFilter[] taskIdFilters = new QFilter[] { taskIdFilter };
		Map<Object, DynamicObject> participantMap = BusinessDataServiceHelper.loadFromCache("wf_participant", "userid",
				taskIdFilters);
		for (Entry<Object, DynamicObject> userEntry : participantMap.entrySet()) {
			DynamicObject userObject = userEntry.getValue();
			if (userObject != null) {
				Long userId = userObject.getLong("userid");
				if (StringUtils.isNotBlank(userId)) {
					userIds.add(userId);
				}
			}
		}
		return userIds;
	}

	public AbstractWorkflowApiService() {
		this.logger = LogFactory.getLog(this.getClass());
	}
}
