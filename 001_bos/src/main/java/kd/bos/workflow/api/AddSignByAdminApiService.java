/*
 * Lets an administrator add signers to one activity of a process instance. It checks the three
 * required parameters, logs through the base, and builds an AddSignInfo from addSignInfo, given
 * either as a map or as a JSON string. It then calls IWorkflowService.addSignByAdmin on the bos
 * app. Any parsing failure becomes a parameter-format failure result, while a KDException from the
 * service becomes ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;

public class AddSignByAdminApiService extends AbstractWorkflowApiService {
	private static final String PROCINSTID = "procinstId";
	private static final String ACTIVITYID = "activityId";
	private static final String ADDSIGNINFO = "addSignInfo";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

		// An empty value for any of the three keys fails here, before the engine check and
		// logging.
		if (WfUtils.isEmptyString(params.get(PROCINSTID)) || WfUtils.isEmptyString(params.get(ACTIVITYID)) || WfUtils.isEmptyString(params.get(ADDSIGNINFO))) {
			return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
		}

		// Throws when the engine is not configured; this is not caught here, so it leaves the
		// method.
		assertInServiceAndLog("AddSignByAdmin", params);
		Long procinstId = null;
		String activityId = null;
		AddSignInfo addSignInfo = new AddSignInfo();

		try {
			procinstId = Long.parseLong(params.get(PROCINSTID).toString());
			activityId = params.get(ACTIVITYID).toString();

			LinkedHashMap<String, Object> addSignInfoMap = new LinkedHashMap<>();
			// Any other type leaves the map empty, so reading userIds below throws and the request
			// fails as a format error.
			if (params.get(ADDSIGNINFO) instanceof Map) {
				// The cast needs a LinkedHashMap; any other Map raises ClassCastException, which
				// the catch turns into the format error.
				addSignInfoMap = (LinkedHashMap)params.get(ADDSIGNINFO);
			} else if (params.get(ADDSIGNINFO) instanceof String) {
				addSignInfoMap = (LinkedHashMap)SerializationUtils.fromJsonString((String)params.get(ADDSIGNINFO), Map.class);
			}

			// "1, 2,3" becomes "1,2,3" and then [1, 2, 3]; one non-numeric id fails the whole
			// request.
			String[] userIdsArr = addSignInfoMap.get("userIds").toString().replace(" ", "").split(",");
			List<Long> userIds = Stream.of(userIdsArr).map(userId -> Long.parseLong(userId)).collect(Collectors.toList());
			String addSignType = (String)addSignInfoMap.get("addSignType");

			LocaleString addSingMsg = new LocaleString();
			Object addSignMsg = addSignInfoMap.get("addSignMsg");
			// The map form fills one entry per supported language keyed by Lang.name(), storing
			// null for languages absent from the map; the string form builds a single-value
			// LocaleString.
			if (addSignMsg instanceof Map) {
				LinkedHashMap<String, Object> addSignMsgMap = (LinkedHashMap)addSignMsg;
				for (Lang lang : WfUtils.getSupportLangs()) {
					addSingMsg.put(lang.name(), (String) addSignMsgMap.get(lang.name()));
				}
			} else if (addSignMsg instanceof String) {
				addSingMsg = new LocaleString(addSignMsg.toString());
			}
			String addSignDealType = (String)addSignInfoMap.get("addSignDealType");
			String yzjType = (String)addSignInfoMap.get("yzjType");

			// Accepts "true" or "false" strings in any case; anything else is cast directly, so
			// null stays null and other types fail as a format error.
			Boolean isAllowAddSign = null;
			Object allowAddSign = addSignInfoMap.get("allowAddSign");
			if (allowAddSign != null && ("true".equalsIgnoreCase(allowAddSign.toString()) || "false".equalsIgnoreCase(allowAddSign.toString()))) {
				isAllowAddSign = Boolean.parseBoolean(addSignInfoMap.get("allowAddSign").toString());
			} else {
				isAllowAddSign = (Boolean)allowAddSign;
			}

			addSignInfo.setUserIds(userIds);
			addSignInfo.setAddSignDealType(addSignDealType);
			addSignInfo.setAddSingMsg(addSingMsg);
			addSignInfo.setAddSignType(addSignType);
			addSignInfo.setAllowAddSign(isAllowAddSign);
			addSignInfo.setYzjType(yzjType);

		} catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "AddSignByAdminApiService_1", "bos-wf-engine"));
		}

		try {
			// Runs after all parsing succeeded; the service's return value is wrapped unchanged in
			// the success result.
			Object taskResult = invokeBOSService("IWorkflowService", "addSignByAdmin", procinstId, activityId, addSignInfo);
			return ApiResult.success(taskResult);
		} catch (KDException e) {
			return ApiResult.ex(e);
		}
    }
}
