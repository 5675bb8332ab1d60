/*
 * Answers permission checks for workflow backend services against the current request user. Each
 * check applies only when WfConfigurationUtil enables it, and passes otherwise. A workflow admin
 * passes every check. The two later checks also accept a user who holds the given permission item
 * on the given entity.
 */
package kd.bos.workflow.engine;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * <p>
 *     权限判断工具类
 * 此类针对于流程后台服务用户鉴权使用。
 *</p>
 *
 */
public class WfPermUtils {

	/**
	 * 是否允许当前用户进行仅限管理员的操作
	 * @return
	 */
	public static boolean isOperateByAdmin() {
		boolean operateByAdmin = true;
		// When admin checking is disabled, every user is allowed.
		if(WfConfigurationUtil.checkByAdmin()) {
			boolean wfAdmin = WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId());
			if(!wfAdmin) {
				operateByAdmin = false;
			}
		}
		
		return operateByAdmin;
	}

	/**
	 * 系统操作是否为系统管理员，或者当前操作用户拥有指定权限
	 * @param entityNum 实体对象编号
	 * @param permItemId 权限功能项标识
	 * @return
	 */
	public static boolean isOperateByAdminOrHavePerm(String entityNum, String permItemId) {
		boolean result = true;
		if(WfConfigurationUtil.checkByAdmin()) {
			boolean wfAdmin = WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId());
			return wfAdmin || PermissionServiceHelper.checkPermission(
					RequestContext.get().getCurrUserId(), "a479ec06000000ac", entityNum, permItemId);
		}

		return result;
	}

	public static boolean hasTaskHandlerPerm(){
		// 不启用权限控制直接通过
		if (WfConfigurationUtil.disableCheckV2Api()) {
			return true;
		}
		// Uses the fixed entity wf_taskmonitoring and a fixed permission item, whereas the method
		// above takes them as arguments.
		return WfAdminUtil.isWfAdmin(RequestContext.get().getCurrUserId()) || PermissionServiceHelper.checkPermission(
				RequestContext.get().getCurrUserId(), "a479ec06000000ac", "wf_taskmonitoring", "018JWO8RKN3U");
	}
}
