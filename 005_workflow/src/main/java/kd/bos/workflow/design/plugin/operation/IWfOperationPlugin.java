package kd.bos.workflow.design.plugin.operation;

import java.util.Map;

/**
 * 工作流操作配置页面插件：确定时由所在页面取回配置数据
 */
public interface IWfOperationPlugin {

	/** The settings entered on the page. */
	Map<String, Object> returnData();
}
