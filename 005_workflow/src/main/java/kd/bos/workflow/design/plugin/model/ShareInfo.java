/*
 * Collects the shared properties of all stencil types into two lists, general and advanced, which
 * grow through the add methods.
 */
package kd.bos.workflow.design.plugin.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 所有节点类型的共享属性汇总（常规与高级）
 */
public class ShareInfo {

	private final List<ShareConfig> generalSharedConfigs = new ArrayList<>();
	private final List<ShareConfig> advanceSharedConfigs = new ArrayList<>();

	public List<ShareConfig> getGeneralSharedConfigs() {
		return generalSharedConfigs;
	}

	public List<ShareConfig> getAdvanceSharedConfigs() {
		return advanceSharedConfigs;
	}

	/**
	 * The add methods lock on this instance; the getters hand out the live lists rather than
	 * copies.
	 */
	public synchronized void addGeneralSharedConfigs(Collection<ShareConfig> configs) {
		generalSharedConfigs.addAll(configs);
	}

	public synchronized void addAdvanceSharedConfigs(Collection<ShareConfig> configs) {
		advanceSharedConfigs.addAll(configs);
	}
}
