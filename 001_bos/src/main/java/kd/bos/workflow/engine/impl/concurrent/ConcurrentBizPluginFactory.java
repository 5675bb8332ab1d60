/*
 * Maps each business type to the class name of its data-handling plugin and returns the plugin for
 * a type. The map is filled once in the static block, and lookups never change it.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 *
 * 处理各个业务插件的工厂类
 */
public class ConcurrentBizPluginFactory {

	private static Map<String, String> bizPlugins = new HashMap<>();

	static {
		// The key is the enum's type string, so getPlugin(MESSAGEQUANTITYSUMMARY) looks up
		// "messageQuantitySummary" here.
		bizPlugins.put(ConcurrentBizType.MESSAGEQUANTITYSUMMARY.getType(), "kd.bos.workflow.engine.impl.concurrent.impl.MessageQSConsurrentDataDealServiceImpl");
	}

	/**
	 * 根据业务类别获取业务处理插件
	 */
	public static ConcurrentDataDealService getPlugin(ConcurrentBizType concurrentBizType) {
		String bizType = concurrentBizType.getType();
		String className = bizPlugins.get(bizType);
		if(className == null) {
			// An unregistered type fails at once; ConcurrentDataThread catches this, logs it and
			// ends its batch loop.
			throw new RuntimeException(String.format("%s plugin not find", bizType));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
