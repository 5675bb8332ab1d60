/*
 * Holds every stencil configuration for one language: configs keyed by a combined key, configs
 * listed per model type, UI configs of the configuration pages, and the shared-property summary.
 * The maps are ConcurrentHashMaps, so null keys or values are refused.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一种语言下的全部节点配置：按键（模型类型_节点类型）、按模型类型，共享属性及界面配置
 */
public class StencilConfigs {

	private final Map<String, StencilConfig> stencilConfigMap = new ConcurrentHashMap<>();
	private final Map<String, List<StencilConfig>> modelStencilConfigs = new ConcurrentHashMap<>();
	private final Map<String, StencilUIConfig> stencilUiConfig = new ConcurrentHashMap<>();
	/**
	 * One ShareInfo per instance, filled through its synchronized add methods.
	 */
	private final ShareInfo sharedInfo = new ShareInfo();

	public Map<String, StencilConfig> getStencilConfigMap() {
		return stencilConfigMap;
	}

	public Map<String, List<StencilConfig>> getModelStencilConfigs() {
		return modelStencilConfigs;
	}

	public Map<String, StencilUIConfig> getStencilUiConfig() {
		return stencilUiConfig;
	}

	public ShareInfo getSharedInfo() {
		return sharedInfo;
	}
}
