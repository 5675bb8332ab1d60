/*
 * Lets a host dialog drive an embedded extension interface page by calling methods on that page's
 * plugins through reflection, and builds a node's operation extension value. Both invoke methods
 * find the sub-view by pageId and hand off to invokeMethod, which returns the result of the first
 * matching public method. buildExtItfOperationValue only looks up display names and leaves the
 * building to ExternalInterfaceUtil.
 */
package kd.bos.workflow.design.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.exception.WFException;

/**
 * 扩展接口配置页面的公共方法。
 *
 * The extension page (wf_external_interface) is embedded in a dialog; the dialog calls the page
 * plugin's public "confirm" (returns the configured value) and "reset" methods by name.
 */
public class ExtItfPluginUtil {

	private static final String METHOD_CONFIRM = "confirm";
	private static final String METHOD_RESET = "reset";

	private ExtItfPluginUtil() {
	}

	/** The extension value the embedded page built, or null when it has none. */
	public static String invokeConfirmMethod(IFormView view, String pageId, Object[] args) {
		Object value = invokeMethod(view, pageId, METHOD_CONFIRM, args);
		// A void method, a missing page and a plugin without the method all give null here; any
		// other result is turned into text with toString.
		return value == null ? null : value.toString();
	}

	/** Clears the embedded page. */
	public static void invokeResetMethod(IFormView view, String pageId, Object[] args) {
		invokeMethod(view, pageId, METHOD_RESET, args);
	}

	/**
	 * The operation extension value of a node: the forward and the withdraw operation, named by
	 * operationNames (number to name) when given, else by their numbers.
	 */
	public static String buildExtItfOperationValue(String forward, String withdraw, String entityId,
			Map<String, String> operationNames) {
		// A number that has no entry in operationNames gets a null name, which is passed on as it
		// is.
		String forwardName = operationNames != null && forward != null ? operationNames.get(forward) : null;
		String withdrawName = operationNames != null && withdraw != null ? operationNames.get(withdraw) : null;
		return ExternalInterfaceUtil.buildExtItfOperationValue(forward, forwardName, withdraw, withdrawName);
	}

	/**
	 * Calls the first public method of that name and argument count among the page's plugins.
	 */
	private static Object invokeMethod(IFormView view, String pageId, String methodName, Object[] args) {
		// A null pageId, or a page that is not open under the view, gives null, and nothing is
		// called.
		IFormView subView = pageId == null ? null : view.getView(pageId);
		if (subView == null) {
			return null;
		}
		// Null args stands for no arguments and matches only methods without parameters.
		Object[] params = args == null ? new Object[0] : args;
		FormViewPluginProxy proxy = subView.getService(FormViewPluginProxy.class);
		for (IFormPlugin plugin : proxy.getPlugIns()) {
			// getMethods lists public methods, inherited ones included, in no set order. Only the
			// name and the parameter count are compared, so a plugin must not have two same-count
			// overloads, and args must fit the parameter types.
			for (Method method : plugin.getClass().getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
					try {
						return method.invoke(plugin, params);
					} catch (InvocationTargetException e) {
						// An exception thrown inside the plugin method is unwrapped and rethrown
						// as WFException, keeping its own message and cause.
						Throwable cause = e.getTargetException();
						throw new WFException(cause.getMessage(), cause);
					} catch (IllegalAccessException e) {
						throw new WFException(e.getMessage(), e);
					}
				}
			}
		}
		return null;
	}
}
