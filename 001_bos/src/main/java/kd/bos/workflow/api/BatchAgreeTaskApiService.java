/*
 * Approves a batch of workflow tasks in one call. Task ids come either as a comma-separated
 * "taskids" string or inside a "param" map, as "bizIds" (task id with openId appended) or as
 * "sourceIds". The acting user is resolved from openId and otherwise falls back to the request
 * user. Every task is checked for that user's participation before
 * IWorkflowService.batchAgreeTaskWithUserId runs. Callers that pass "taskids" get the raw result
 * back; the others get the parsed successIds, with openId re-appended on the bizIds path.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;

/**
 * 根据单据id批量同意任务
 *
 */
public class BatchAgreeTaskApiService extends AbstractWorkflowApiService {

	public static final String TASKIDS = "taskids" ;
	public static final String PARAM ="param";
	private static final String SUCCESSIDS = "successIds";

	private Log logger = LogFactory.getLog(getClass());

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		logger.info("batchagree's params is :"+ params.toString());
		List<String> sourceIds = new ArrayList<>();
		boolean isYzjUp = false;
		String openId = "";
		// Without "taskids", the "param" map must supply the ids; a missing map fails here.
		if(!params.containsKey(TASKIDS)) {
			if(params.get(PARAM) == null) {
				logger.info("batchagree's params:params is error");
				return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> paramMap =(Map<String,Object>) params.get(PARAM);
			openId =String.valueOf(paramMap.get("openId"));
			// Stripping openId recovers the task id: with openId "u1", bizId "123u1" becomes
			// "123". The replace removes every occurrence of openId, not just a trailing one.
			if(StringUtils.isNotBlank(paramMap.get("bizIds"))) {// 标准云之家审批后传过来的单据id
				List<String> bizIds = (List<String>) paramMap.get("bizIds");
				isYzjUp = true;
				for(String bizId :bizIds) {
					String taskId = bizId.replace(openId, "");
					sourceIds.add(taskId);
				}
			}else {
				sourceIds =(List<String>) paramMap.get("sourceIds");
			}
			// Covers both an absent sourceIds list and a bizIds list that turned out empty.
			if(sourceIds == null || sourceIds.isEmpty()) {
				logger.info("batchagree's sourceIds: params is error");
				return  ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
			}
		}
		try {
			String taskIds = (String) params.get(TASKIDS);
			// An empty or absent taskids value makes the code join sourceIds with commas, so
			// ["1","2","3"] becomes "1,2,3".
			if(WfUtils.isEmpty(taskIds)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> param =(Map<String,Object>) params.get(PARAM);
				if(param == null) {
					return ApiResult.fail(WFMultiLangConstants.getTaskTodoLang());
				}
				StringBuilder tIds =new StringBuilder();
				for (int i = 0; i < sourceIds.size(); i++) {
					if(i == sourceIds.size() - 1) {
						tIds.append(sourceIds.get(i));
					}else {
						tIds.append(sourceIds.get(i)).append(',');
					}
				}
				taskIds =tIds.toString();
			}
			logger.info("batchagree's taskIds :"+taskIds);
			//切换人
			Long userId = getQuickAgreeUserId(openId);
			// taskIds中是否存在被切换人作为处理人的节点
			if(WfUtils.isNotEmpty(taskIds)) {
				// The first task the user is not a participant of aborts the whole batch before
				// any approval. A non-numeric id throws NumberFormatException, which the outer
				// catch handles.
				String[] arrs =taskIds.split(",");
				for(String val :arrs) {
					Long taskId =Long.valueOf(val);
					if(!CoordinateRecordUtil.isParticipant(taskId, String.valueOf(userId),"participant")) {
						logger.info(String.format("batchagree's reason :operationer is not owner of the task, RequestContextUser:%s",userId));
						return ApiResult.fail(String.format(ResManager.loadKDString("您不是该任务的处理人，不能批量处理任务：%1$s", "BatchAgreeTaskApiService_3", "bos-wf-engine"),taskId));
					}
				}
			}

			if (taskIds != null && StringUtils.isNotEmpty(taskIds)) {
				Object batchDealTodoResult = this.invokeBOSService("IWorkflowService", "batchAgreeTaskWithUserId",
						taskIds, new LocaleString(),userId);

				// Callers that supplied "taskids" receive the service result unchanged, without
				// successIds parsing.
				if (params.containsKey(TASKIDS)) {
					logger.info("batchagree's take it successfully:" + batchDealTodoResult);
					return ApiResult.success(batchDealTodoResult);
				}
				// On the param-map path the result is parsed as a JSON string carrying a
				// successIds array.
				JSONArray successTodoIds = JSONObject.parseObject((String) batchDealTodoResult).getJSONArray(SUCCESSIDS);
				JSONObject data = new JSONObject();
				// 判断是否从标准云之家过来
				if(isYzjUp && successTodoIds != null) {
					JSONArray  successTodoIdsForYzjup=new JSONArray();
					int len =successTodoIds.size();
					// 将sourceId和OpenId进行拼接作为单据id，回传回去
					for(int i=0;i<len;i++) {
						successTodoIdsForYzjup.add(successTodoIds.get(i)+openId);
					}
					data.put(SUCCESSIDS, successTodoIdsForYzjup);
				}else {
					data.put(SUCCESSIDS, successTodoIds);
				}
				logger.info("batchagree's take it successfully:" + data.toJSONString());
				return ApiResult.success(data);

			}
			// Reached only when the "taskids" entry is present but empty and a param map exists,
			// since sourceIds is then never filled and the joined string is empty.
			logger.info("batchagree's taskId is zero");
			return ApiResult.fail(ResManager.loadKDString("待处理任务ID数量为0", "BatchAgreeTaskApiService_2", "bos-wf-engine"));
		} catch (Exception e) {
			logger.info("batchagree's exception:"+e.getLocalizedMessage());
			// The exception's cause is reported, not the exception itself.
			return ApiResult.ex(e.getCause());
		}
	}
	/**
	 * Looks up bos_user by useropenid. It falls back to the request context's user when openId is
	 * blank, no user matches, or reading the id throws.
	 */
	private Long getQuickAgreeUserId(String openId) {
		if (StringUtils.isNotBlank(openId)) {
			DynamicObject dyObj = QueryServiceHelper.queryOne("bos_user", "id",
					new QFilter[] { new QFilter("useropenid", "=", openId) });
			if (dyObj != null) {
				try {
					logger.info("batchagree's userid is " + dyObj.getLong("id"));
					return dyObj.getLong("id");
				} catch (Exception e) {
					logger.info(e.getMessage());
				}
			}
		}
		return Long.valueOf(RequestContext.get().getUserId());
	}
}
