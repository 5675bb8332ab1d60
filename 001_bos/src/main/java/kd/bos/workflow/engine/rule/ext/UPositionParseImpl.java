/*
 * Looks up the main job text for one or more users named by a workflow condition parameter, using
 * UserServiceHelper.getUserMainJob. parseExpression picks a branch by the parameter's runtime
 * type: a Long id, a DynamicObject, a DynamicObjectCollection, a comma-separated id string, or a
 * List of objects or collections. Texts for several users are joined with commas, and any other
 * type raises a condition-parse KDException.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 主职业务岗位解析
 */
public class UPositionParseImpl implements IExtExpressionParse {

	/**
	 * Returns null for a null parameter, and also when no user yields a non-empty text, because
	 * result starts as null.
	 */
	@Override
	public Object parseExpression(AgentExecution execution, Object param) {
		Object result = null;
		if (param == null) {
			return null;
		}
		if (param instanceof Long) {
			Long uid = (Long) param;
			result = UserServiceHelper.getUserMainJob(uid);
		} else if (param instanceof DynamicObject) {
			DynamicObject dynObj = (DynamicObject) param;
			Long uid = dynObj.getLong("id");
			result = UserServiceHelper.getUserMainJob(uid);
		} else if (param instanceof DynamicObjectCollection) {
			DynamicObjectCollection users = (DynamicObjectCollection) param;
			// Each non-empty text is appended after a comma, so texts "a", "" and "b" build
			// ",a,b"; substring(1) then gives "a,b", and an empty builder leaves result null.
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < users.size(); i++) {
				String roleIds = UserServiceHelper.getUserMainJob((users.get(i)).getLong("id"));
				if (WfUtils.isNotEmpty(roleIds)) {
					sb.append(',').append(roleIds);
				}
			}
			if (sb.length() > 1) {
				result = sb.substring(1);
			}
		} else if (param instanceof String) {
			if (WfUtils.isNotEmptyString(param)) {
				// Any exception raised in this try, such as a NumberFormatException from a
				// non-numeric id, is rethrown as a condition-parse KDException that quotes the
				// parameter.
				try {
					if (param.toString().contains(",")) {
						String[] uidArr = param.toString().split(",");
						for (int i = 0; i < uidArr.length; i++) {
							// Blank pieces are skipped, so "1,,2" looks up users 1 and 2 only.
							if (WfUtils.isNotEmpty(uidArr[i])) {
								String t = UserServiceHelper.getUserMainJob(Long.parseLong(uidArr[i]));
								if(WfUtils.isNotEmptyString(result)&&WfUtils.isNotEmpty(t)) {
									result = result + "," + t;
								}else if (!WfUtils.isNotEmptyString(result)) {
									result = t;
								}
							}
						}
					} else {
						Long uid = Long.parseLong(param.toString());
						result = UserServiceHelper.getUserMainJob(uid);
					}
				} catch (Exception e) {
					throw new KDException(WFErrorCode.conditionParseError(),
							String.format(ResManager.loadKDString(
									"属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:%s",
									"UPositionParseImpl_1", "bos-wf-engine", new Object[0]), param.toString()));
				}
			}
		} else if (param instanceof List) {
			if (((List<?>) param).isEmpty()) {
				return null;
			}
			// The first element alone decides how the whole list is read; if it is neither kind,
			// result stays null with no error.
			if (((List<?>) param).get(0) instanceof DynamicObject) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObject d : (List<DynamicObject>) param) {
					String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
					if (WfUtils.isNotEmpty(roleIds)) {
						sb.append(',').append(roleIds);
					}
				}
				if (sb.length() > 1) {
					result = sb.substring(1);
				}
			} else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
				StringBuilder sb = new StringBuilder();
				for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
					for (DynamicObject d : collection) {
						String roleIds = UserServiceHelper.getUserMainJob(d.getLong("id"));
						if (WfUtils.isNotEmpty(roleIds)) {
							sb.append(',').append(roleIds);
						}
					}
				}
				if (sb.length() > 1) {
					result = sb.substring(1);
				}
			}
		} else {
			throw new KDException(WFErrorCode.conditionParseError(),
					ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查", "UPositionParseImpl_2", "bos-wf-engine",
							new Object[0]));
		}
		return result;
	}
}
